/*
 * Shows a mixed list of map-source folders and single map sources in a RecyclerView, with one row
 * layout for each kind. getItemViewType asks each ISource whether it is a folder.
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder passes the row
 * to setFolderEntry or setMapSourceEntry. Folder rows show how many map lists the shared realtime
 * database instance returns for the folder, while source rows read their fields from the source's
 * string map. Images come either from bundled drawables or from the ImageFetcher, and taps on
 * buttons or rows are passed to the listener with the item at the bound position.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.ISource;
import com.garnevik.firebase.data.MapList;
import com.garnevik.firebase.data.MapSource;
import com.garnevik.firebase.data.SubFolder;
import com.garnevik.firebase.task.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;

public class MapSourceRecycleViewTabletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = MapSourceRecycleViewTabletAdapter.class.getSimpleName();
	/**
	 * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
	 * onBindViewHolder, so the two values must stay distinct.
	 */
	private static final int FOLDER = 0;
	private static final int SOURCE= 1;

	private ArrayList<ISource> mList;
	private Context mContext;
	private LayoutInflater mInflater;

	private MapSourceRecycleViewTabletAdapterListener mListener;
	/**
	 * Taken once from getInstance in the constructor and used only to count a folder's map lists.
	 */
	private RealTimDatabaseByChild mRealTime;
	/**
	 * Can be replaced later through setImageFetcher. While it is null, remote images are never
	 * requested and the image view keeps whatever it showed before.
	 */
	private ImageFetcher mImageFetcher;


	public MapSourceRecycleViewTabletAdapter(Context context, ArrayList<ISource> list,
											 MapSourceRecycleViewTabletAdapterListener listener, ImageFetcher imageFetcher)
	{
		mContext = context;
		mList = list;
		mListener = listener;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRealTime = RealTimDatabaseByChild.getInstance();

		mImageFetcher = imageFetcher;
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		switch (viewType) {
			case FOLDER:
				View vw = mInflater.inflate(R.layout.list_map_source_folder_tablet_layout,parent,false);
				holder = new MyViewHolderSub(vw);
				break;
			case SOURCE:
				vw = mInflater.inflate(R.layout.fragment_map_source_detail_layout,parent,false);
				holder = new MyViewHolderSource(vw);
				break;
			// Unknown view types fall back to the source layout, so holder is always assigned
			// before it is returned.
			default:
				vw = mInflater.inflate(R.layout.fragment_map_source_detail_layout,parent,false);
				holder = new MyViewHolderSource(vw);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		holder.getItemViewType();
		switch (holder.getItemViewType()) {
			case FOLDER:
				setFolderEntry((MyViewHolderSub) holder,position);
				break;
			case SOURCE:
				setMapSourceEntry((MyViewHolderSource) holder, position);
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Any item whose isFolder() is true gets FOLDER and every other item gets SOURCE. The
		// casts in the bind methods rely on folders being SubFolder and all other items being
		// MapSource.
		if (mList.get(position).isFolder())
			return FOLDER;
		return SOURCE;
	}

	/*
	get the item at position and display the details of source for each component
	 */
	void setMapSourceEntry(MyViewHolderSource vw, final int position) {

		// Name, description and image are read from this map by the keys "name", "desc" and
		// "image". The description is parsed as HTML, so any markup in it is rendered.
		HashMap<String, String> src = ((MapSource) mList.get(position)).getHashMapSource();

		vw.tvName.setText(src.get("name"));
		vw.tvDesc.setText(Html.fromHtml(src.get("desc")));

		// The listener keeps the position from bind time and reads the item from mList only when
		// the button is clicked.
		vw.btnCenterOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener!=null)
					mListener.onCenterOnMapClick(mList.get(position));
			}
		});

		vw.btnCenterDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener!=null)
					mListener.onCenterOnDefaultClick(mList.get(position));
			}
		});

		//set the image drawable
		if (src==null || !src.containsKey("image")){
			vw.imgView.setImageBitmap(null);
		}else {
			String imgName = src.get("image");
			// A null, empty or "none" image name shows the bundled landscape preview.
			if (imgName == null || imgName.equals("") || imgName.equals("none")) {
				vw.imgView.setImageResource(R.drawable.img_landscape_preview);
			} else if (imgName.startsWith("ic_")) {
				int r_id = CommonFunction.getResourceDrawableId(mContext, imgName);
				if (r_id > -1)
					vw.imgView.setImageResource(r_id);
			} else {
				if (!imgName.contains("http://") && !imgName.contains("https://"))
					imgName = "https://mapsource.example/images/" + imgName;

				if (mImageFetcher != null)
					mImageFetcher.loadImage(imgName, vw.imgView);
			}
		}

	}

	/*
	get the item at position and display the details of the sub folder
	 */


	void setFolderEntry(MyViewHolderSub vw, final int position) {
		SubFolder sub = (SubFolder) mList.get(position);
		// The count is the size of the list returned for the folder's list key, or 0 when nothing
		// is returned. For example, three entries and the name "Norway" give the title "(3)
		// Norway".
		ArrayList<MapList> all = mRealTime.getMapList(sub.getList());
		int count = 0;
		if (all != null)
			count = all.size();

		vw.tvName.setText("(" + count + ") " + sub.getName());
		vw.tvDesc.setText(Html.fromHtml(sub.getDesc()));

		vw.relContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemFolderClick(mList.get(position));
			}
		});

		//set image from the image path
		if (sub != null) {
			String imgPath = sub.getImage();
			if (imgPath == null || imgPath.equals("") || imgPath.equals("none")) {
				vw.imgView.setImageResource(R.drawable.img_landscape_preview);
			} else {
				if (!imgPath.contains("http://") && !imgPath.contains("https://")) {
					// Folder thumbnails use a thumbnail base path, not the image path that source
					// rows use.
					imgPath = "https://mapsource.example/thumb/" + imgPath;
				}

				if (mImageFetcher != null)
					mImageFetcher.loadImage(imgPath, vw.imgView);
			}
		} else {
			vw.imgView.setImageResource(R.drawable.img_landscape_preview);
		}

	}



	/**
	 * ViewHolder holds the mapsource layout
	 *
	 */
	public static class MyViewHolderSource extends RecyclerView.ViewHolder{

		public TextView tvName;
		public TextView tvDesc;
		public ImageView imgView;
		public Button btnCenterDefault;
		public Button btnCenterOnMap;

		public MyViewHolderSource(View itemView) {
			super(itemView);
			tvName = itemView.findViewById(R.id.tv_map_source_detail_title);
			tvDesc = itemView.findViewById(R.id.tv_map_source_detail_description);
			imgView = itemView.findViewById(R.id.img_map_source_detail_banner);
			btnCenterDefault = itemView.findViewById(R.id.btn_map_source_detail_choose);
			btnCenterOnMap = itemView.findViewById(R.id.btn_listitem_map_source_detail_center);
		}
	}

	/**
	 * ViewHolder holds the sub folder
	 */
	public static class MyViewHolderSub extends RecyclerView.ViewHolder{
		public TextView tvName;
		public TextView tvDesc;
		public RelativeLayout relContainer;
		public ImageView imgView;

		public MyViewHolderSub(View itemView) {
			super(itemView);

			tvName = itemView.findViewById(R.id.tv_listitem_map_source_folder_title);
			tvDesc = itemView.findViewById(R.id.tv_listitem_map_source_folder_description);
			imgView = itemView.findViewById(R.id.img_listitem_map_source_folder_thumbnail);
			relContainer = itemView.findViewById(R.id.rel_listitem_main_container);
		}
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}


	/**
	 * Click callbacks for the list items
	 */

	public interface MapSourceRecycleViewTabletAdapterListener {
		void onItemFolderClick(ISource srcItem);
		void onCenterOnMapClick(ISource srcItem);
		void onCenterOnDefaultClick(ISource srcItem);
	}
}

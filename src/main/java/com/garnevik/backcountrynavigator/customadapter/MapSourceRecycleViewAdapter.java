/*
 * Shows a mixed list of ISource items, sub-folders and map sources, in one RecyclerView using two
 * row layouts. getItemViewType maps isFolder() to FOLDER or SOURCE, and onCreateViewHolder
 * inflates the matching layout and holder. onBindViewHolder dispatches on the holder's type to
 * setFolderEntry or setMapSourceEntry, which cast the item to SubFolder or MapSource. Folder rows
 * show a count taken from the shared RealTimDatabaseByChild. Source rows read their fields from a
 * string map and tint the title when a subscription key is present. Relative thumbnail names get
 * the thumbnail host prepended and are loaded through the ImageFetcher, and clicks go to the
 * listener together with the item at the bound position.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MapSourceRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view-type codes are returned by getItemViewType and switched on in both
     * onCreateViewHolder and onBindViewHolder, so the two values must stay distinct.
     */
    private static final int FOLDER = 0;
    private static final int SOURCE = 1;
    private ArrayList<ISource> mList;
    private Context mContext;
    private MapSourceRecycleViewAdapterListener mListener;
    private LayoutInflater mInflater;
    private static final String TAG = MapSourceRecycleViewAdapter.class.getSimpleName();
    private RealTimDatabaseByChild mRealTime;

    private ImageFetcher mImageFetcher;

    public static class MyViewHolderSource extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDesc;
        public ImageView imgView;
        public ImageView imgSubs;
        public RelativeLayout relContainer;
        /**
         * Taken right after the lookup, before any bind recolours the title, so it keeps the
         * layout's original colour list for restoring later.
         */
        public ColorStateList defaultNameColors;

        public MyViewHolderSource(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tv_listitem_map_source_title);
            defaultNameColors = tvName.getTextColors();
            tvDesc = (TextView) v.findViewById(R.id.tv_listitem_map_source_description);
            imgView = (ImageView) v.findViewById(R.id.img_listitem_map_source_banner);
            imgSubs = (ImageView)v.findViewById(R.id.img_listitem_map_source_sub_icon);
            relContainer = (RelativeLayout) v.findViewById(R.id.rel_listitem_mapsource_container);
        }
    }

    public static class MyViewHolderSub extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDesc;
        public ImageView imgView;
        public RelativeLayout relContainer;

        public MyViewHolderSub(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tv_listitem_map_source_folder_title);
            tvDesc = (TextView) v.findViewById(R.id.tv_listitem_map_source_folder_description);
            imgView = (ImageView) v.findViewById(R.id.img_listitem_map_source_folder_thumbnail);
            relContainer = (RelativeLayout) v.findViewById(R.id.rel_listitem_main_container);
        }
    }

    public MapSourceRecycleViewAdapter(Context context, ArrayList<ISource> listMap, MapSourceRecycleViewAdapterListener listener, ImageFetcher imageFetcher) {
        mContext = context;
        mList = listMap;
        mListener = listener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRealTime = RealTimDatabaseByChild.getInstance();
        mImageFetcher = imageFetcher;
    }


    /** @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v;
        switch (viewType) {
            case FOLDER:
                v = mInflater.inflate(R.layout.list_map_source_folder_layout, parent, false);
                viewHolder = new MyViewHolderSub(v);
                break;
            case SOURCE:
                v = mInflater.inflate(R.layout.list_map_source_layout, parent, false);
                viewHolder = new MyViewHolderSource(v);
                break;
            // getItemViewType only yields 0 or 1, so this fallback mirrors the SOURCE case for any
            // other value.
            default:
                v = mInflater.inflate(R.layout.list_map_source_layout, parent, false);
                viewHolder = new MyViewHolderSource(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switching on the holder's type rather than the item keeps each cast matched to the
        // layout created for it. A type other than 0 or 1 binds nothing.
        switch(holder.getItemViewType()) {
            case FOLDER:
                setFolderEntry((MyViewHolderSub)holder, position);
                break;
            case SOURCE:
                setMapSourceEntry((MyViewHolderSource)holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Binding relies on this split: an item reporting isFolder() must be a SubFolder, and any
        // other item must be a MapSource.
        return (mList.get(position).isFolder()) ? FOLDER:SOURCE;
    }

    void setMapSourceEntry(MyViewHolderSource holder, final int position) {
        // The map is read for the keys "name", "desc", "image" and "subscription".
        HashMap<String,String> entry = (((MapSource)mList.get(position)).getHashMapSource());

        holder.tvName.setText(entry.get("name"));
        // The click reads mList at the captured index when tapped, so it reports whatever item
        // sits at that position at that moment.
        holder.relContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemDetailClick(mList.get(position));
                }
            }
        });
        // API 24 (N) added the flags overload of fromHtml; older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvDesc.setText(Html.fromHtml(entry.get("desc"), Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.tvDesc.setText(Html.fromHtml(entry.get("desc")));
        }
        if (entry != null && entry.containsKey("image")) {
            String img = entry.get("image");
            // Missing, empty or "none" images clear the bitmap so a recycled row does not keep the
            // previous thumbnail.
            if (img != null && !img.equals("") && !img.equals("none")) {
                // names starting with "ic_" refer to bundled drawables
                if (!img.startsWith("ic_")) {
                    // The test uses contains rather than startsWith. "a.png" becomes the host
                    // prefix plus "a.png", while any value containing a scheme is left as it is.
                    if (!img.contains("http://") && !img.contains("https://"))
                        img = "https://thumbs.example/thumb/" + img;
                    // Without a fetcher, the image view is left as it was.
                    if (mImageFetcher != null)
                        mImageFetcher.loadImage(img, holder.imgView);
                } else {
                    // A name such as "ic_topo" is resolved as a drawable resource name. A result
                    // of -1 or lower clears the image instead.
                    int resourceId = CommonFunction.getResourceDrawableId(mContext, img);
                    if (resourceId > -1)
                        holder.imgView.setImageResource(resourceId);
                    else
                        holder.imgView.setImageBitmap(null);
                }
            } else {
                holder.imgView.setImageBitmap(null);
            }
        } else {
            holder.imgView.setImageBitmap(null);
        }

        // Only the presence of the key matters, not its value. Entries without the key get the
        // layout's default title color back.
        if (entry.containsKey("subscription")) {
            // The accent colour marks subscription entries. The else branch restores the saved
            // colours because recycled rows may carry the accent.
            holder.tvName.setTextColor(mContext.getResources().getColor(R.color.bcn_accent));
        } else {
            holder.tvName.setTextColor(holder.defaultNameColors);
        }
    }

    void setFolderEntry(MyViewHolderSub holder, final int position) {
        SubFolder data = (SubFolder) mList.get(position);

        int count=0;
        // No readiness check here, unlike the folder adapter. A null list from getMapList gives a
        // count of 0.
        ArrayList<MapList> list = mRealTime.getMapList(data.getList());
        if (list != null) {
            count = list.size();
        }
        String name = "("+count+") "+data.getName();
        holder.tvName.setText(name);
        holder.tvDesc.setText(Html.fromHtml(data.getDesc()));

        holder.relContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemFolderClick(mList.get(position));
                }
            }
        });
        if (data != null) {
            String url = data.getImage();

            // Missing, empty or "none" images fall back to the bundled preview placeholder rather
            // than clearing the view.
            if (url != null && !url.equals("") && !url.equals("none")) {
                // Same rule as for source rows: a value containing neither scheme gets the
                // thumbnail host prepended.
                if (!url.contains("http://") && !url.contains("https://"))
                    url = "https://thumbs.example/thumb/" + url;
                if (mImageFetcher != null)
                    mImageFetcher.loadImage(url, holder.imgView);
            } else {
                holder.imgView.setImageResource(R.drawable.img_thumb_preview);
            }
        } else {
            holder.imgView.setImageResource(R.drawable.img_thumb_preview);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private boolean isLicense() {
        return mContext.getPackageName().equals("com.garnevik.backcountrynavigator.license");
    }

    /**
     * onItemDetailClick fires for source rows and onItemFolderClick for folder rows, each
     * receiving the ISource at the bound position.
     */
    public interface MapSourceRecycleViewAdapterListener {
        void onItemDetailClick(ISource item);
        void onItemFolderClick(ISource item);
    }
}

/*
 * Shows top-level map-source folders as RecyclerView cards, each with an item count, an HTML
 * description and a thumbnail. The count comes from the shared RealTimDatabaseByChild instance,
 * looked up by the folder's map-list key. It stays 0 while that data is not ready or has no entry
 * for the key. Tapping a card passes its MainFolder to the listener. An ImageFetcher must be
 * supplied through setImageFetcher before any row binds, because binding calls it without
 * checking.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.MainFolder;
import com.garnevik.firebase.task.ImageFetcher;

import java.util.ArrayList;

public class MapSourceFolderAdapter extends RecyclerView.Adapter<MapSourceFolderAdapter.MyViewHolder> {
    /**
     * Fetched once in the constructor, so every row reads the same singleton.
     */
    private final RealTimDatabaseByChild mRealTime;
    private final static String TAG = "MapSourceFolderAdapter";
    private ArrayList<MainFolder> mList;
    private Context mContext;
    private MapSourceFolderAdapterListener mListener;
    private ImageFetcher mImageFetcher;

    /**
     * Must run before the first onBindViewHolder, which calls loadImage on this field directly.
     */
    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDesc;
        public ImageView imgView;
        public RelativeLayout relContainer;

        /**
         * Takes a RelativeLayout because onCreateViewHolder casts the inflated root to that type.
         */
        public MyViewHolder(RelativeLayout v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tv_listitem_map_source_folder_title);
            tvDesc = (TextView) v.findViewById(R.id.tv_listitem_map_source_folder_description);
            imgView = (ImageView) v.findViewById(R.id.img_listitem_map_source_folder_thumbnail);
            relContainer = (RelativeLayout) v.findViewById(R.id.rel_listitem_main_container);
        }
    }

    public MapSourceFolderAdapter(Context context, ArrayList<MainFolder> listMap, MapSourceFolderAdapterListener listener) {
        mContext = context;
        mList = listMap;
        mListener = listener;
        mRealTime = RealTimDatabaseByChild.getInstance();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_map_source_folder_layout, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final MainFolder data = mList.get(position);

        int count=0;
        // getMapList is called twice, once to test for null and once for the size. A folder
        // "Norway" whose list holds 12 entries is titled "(12) Norway".
        if (mRealTime.isMapListReady()) {
            if (mRealTime.getMapList(data.getMapListKey()) != null)
                count = mRealTime.getMapList(data.getMapListKey()).size();
        }
        String name = "("+count+") "+data.getName();
        holder.tvName.setText(name);
        holder.tvDesc.setText(Html.fromHtml(data.getDesc()));

        // A fresh listener is set on every bind and captures this row's data, so a recycled card
        // reports the folder now shown in it.
        holder.relContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(data);
                }
            }
        });

        // relative image names are resolved against the thumbnail host
        String url = data.getImage();
        // The "none" marker is passed on unchanged. Any other value not starting with "http", such
        // as "abc.png", gets the thumbnail host prepended.
        if (!url.equals("none") && !url.startsWith("http")) {
            url = "https://thumbs.example/thumb/"+data.getImage();
        }

        // Runs for every row, including one whose image is "none".
        mImageFetcher.loadImage(url, holder.imgView);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface MapSourceFolderAdapterListener {
        void onItemClick(MainFolder item);
    }
}

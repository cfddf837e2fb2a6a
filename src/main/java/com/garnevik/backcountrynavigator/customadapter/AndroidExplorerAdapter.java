/*
 * Turns a list of file-explorer entries into Android list rows, each with an icon and a label.
 * getView inflates the row layout only when no recycled view is passed in. It keeps the two child
 * views in a ViewHolder stored as the row's tag. It then chooses the icon and text from the
 * entry's name: "/" is the root folder, "../" is the parent folder, a trailing slash marks a
 * directory, and anything else is a plain file. The adapter reads the caller's list directly
 * rather than a copy of its own.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.AndroidExplorer;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.util.ArrayList;

public class AndroidExplorerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * getCount, getItem and getView all index this same list, so its size bounds every valid
     * position.
     */
    private ArrayList<AndroidExplorer.FileExplore> mList;
    private Context mContext;

    /**
     * Holds the row's two child views so a recycled row skips the findViewById lookups on each
     * bind.
     */
    public static class ViewHolder {
        public ImageView imgFileIcon;
        public TextView tvFileName;
    }

    public AndroidExplorerAdapter(Context context, ArrayList<AndroidExplorer.FileExplore> listFile) {
        mContext = context;
        this.mList = listFile;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the index rather than the entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is available for reuse; otherwise the holder attached
        // through setTag earlier is fetched back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row, null);
            holder = new ViewHolder();
            holder.tvFileName = (TextView) convertView.findViewById(R.id.rowtext);
            holder.imgFileIcon = (ImageView) convertView.findViewById(R.id.img_row_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String filename = mList.get(position).getName();
        // "/" and "../" contain no letters, so the case-insensitive test behaves as an exact
        // match.
        if(filename.equalsIgnoreCase("/")){
            holder.imgFileIcon.setImageResource(R.drawable.icn_folder_home_dark);
            holder.tvFileName.setText(mContext.getString(R.string.root_folder));
        } else if(filename.equalsIgnoreCase("../")){
            holder.imgFileIcon.setImageResource(R.drawable.icn_folder_up_dark);
            holder.tvFileName.setText(mContext.getString(R.string.up_folder));
        }
        else if (filename.endsWith("/")) {
            holder.imgFileIcon.setImageResource(ThemeHelper.getInstance().getStyleAttributeResourceId(mContext, R.attr.icon_folder));
            holder.tvFileName.setText(filename.substring(0, filename.length() - 1));
        } else {
            // A transparent image also clears any folder icon left on a recycled row.
            holder.imgFileIcon.setImageResource(android.R.color.transparent);
            holder.tvFileName.setText(filename);
        }

        return convertView;
    }
}

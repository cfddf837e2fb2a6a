/*
 * Feeds a fixed 15-row navigation drawer to a list view. mNavList and images are parallel arrays
 * indexed by row position, and getView picks one of five layouts from hard-coded positions:
 * highlighted screen rows, dividers, headers, indented rows and icon rows. The setters store the
 * trip, map and package names and the selected row, and getView reads them only when it next
 * builds a row. Each row view is inflated fresh, so convertView is never reused.
 */
package com.garnevik.backcountrynavigator.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class CustomNavAdapter extends BaseAdapter {

	/**
	 * Empty strings sit at the divider positions 3, 7 and 10, so adding or moving a label means
	 * updating images and every position check in getView.
	 */
	private String[] mNavList = new String[] {
		"Map Screen",
		"Compass Screen",
		"Stat Screen",
		"",
		"Tracks or Waypoints Data",
		"Trip Database:",
		"List Tracks or Waypoints",
		"",
		"Map Package:",
		"Caltopo 24k US",
		"",
		"Settings",
		"Help",
		"Purchasing Addons",
		"Take a Screenshot"
	};
	
	private String mTripName;
	private String mMapName;
	private String mPackageName;

	final ThemeHelper th = ThemeHelper.getInstance();
	/**
	 * Same length and order as mNavList, where 0 marks rows with no fixed icon: the dividers and
	 * row 9, whose icon is picked in getView.
	 */
	private int[] images;
	
	private Context mContext;
	/**
	 * Only rows 0 to 2 show a highlight when they match this position.
	 */
	private int selectedItem = 0;
	private LayoutInflater inflater;
	
	public CustomNavAdapter(Context c)
	{
		images = new int[] { 
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_map),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_compass),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_stat), 0,
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_trip_database),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_list_track_waypoint),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_trip_database), 0,
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_map_source), 0,0,
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_setting),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_help),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_purchase_addon),
				th.getStyleAttributeResourceId(c, R.attr.icon_nav_screenshot)
		};
		mContext = c;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return mNavList.length;
	}

	public Object getItem(int position) {
		return mNavList[position];
	}
	
	/**
	 * Stores the choice only, and the highlight appears when rows are next built.
	 */
	public void setSelected(int position)
	{
		selectedItem = position;
	}
	
	public void setTripName(String tripName)
	{
		mTripName = tripName;
	}
	
	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
	
	public void setMapName(String mapName)
	{
		mMapName = mapName;
	}

	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflating with a null parent and ignoring convertView builds a new view on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {


		View navItem_view = null;
		if(position == 0 || position == 1 || position == 2)
		{
			navItem_view = inflater.inflate(R.layout.left_nav_radio_item, null);
			
	        RelativeLayout rel_highlight = (RelativeLayout)navItem_view.findViewById(R.id.navitem_rel_highlight);
			ImageView rowimgitem = (ImageView) navItem_view.findViewById(R.id.navitem_rit_img);
			
	        ImageView rowiconitem = (ImageView) navItem_view.findViewById(R.id.navitem_rit_icon);
			TextView rowsubitem = (TextView) navItem_view.findViewById(R.id.navitem_rit_text);
			rowsubitem.setText(mNavList[position]);
			rowiconitem.setImageDrawable(mContext.getResources().getDrawable(images[position]));
			
			// The highlight is only ever set and never cleared, which works because the view is
			// newly inflated.
			if(selectedItem == position)
				rel_highlight.setBackgroundColor(mContext.getResources().getColor(R.color.bcn_control_list_press));
		}
		else if(position == 3 || position == 7 || position == 10)
		{
			navItem_view = inflater.inflate(R.layout.divider, null);
		}
		else if(position == 4 || position == 8)//Parent Item
		{
			navItem_view = inflater.inflate(R.layout.left_nav_header_item, null);
			TextView rowsubitem = (TextView) navItem_view.findViewById(R.id.navitem_header_text);
			// Row 8 gets the package name appended, giving "Map Package: " followed by that name.
			if(position == 8)
				rowsubitem.setText(mNavList[position]+ " " +mPackageName);
			else
				rowsubitem.setText(mNavList[position]);
		}
		else if(position == 6 || position == 9)//Indent Item
		{
			navItem_view = inflater.inflate(R.layout.left_nav_indent, null);
			ImageView rowiconitem = (ImageView) navItem_view.findViewById(R.id.navitem_indent_img);
			TextView rowsubitem = (TextView) navItem_view.findViewById(R.id.navitem_indent_text);
			
			// Row 9 ignores its label and shows the map name; its icon defaults to the tile icon
			// and becomes the package icon when the package name is set and is not maintilecache
			// in any letter case.
			if(position == 9)
			{
				rowsubitem.setText(mMapName);
				
				int packageImg = th.getStyleAttributeResourceId(mContext, R.attr.icon_nav_map_tile);
				if(mPackageName!= null && !mPackageName.equalsIgnoreCase("maintilecache"))//Not Tiled - Map Package
					packageImg = th.getStyleAttributeResourceId(mContext, R.attr.icon_nav_map_package);
				
				rowiconitem.setImageDrawable(mContext.getResources().getDrawable(packageImg));
			}
			else
			{
				rowsubitem.setText(mNavList[position]);
				rowiconitem.setImageDrawable(mContext.getResources().getDrawable(images[position]));
			}
			
		}
		else
		{
			navItem_view = inflater.inflate(R.layout.left_nav_with_img_item, null);
			ImageView rowimgitem = (ImageView) navItem_view.findViewById(R.id.navitem_it_icon);
			TextView rowsubitem = (TextView) navItem_view.findViewById(R.id.navitem_it_text);
			// Row 5 appends the trip name after "Trip Database:".
			if( position == 5)
			{
				rowsubitem.setText(mNavList[position]+" "+mTripName);
				rowimgitem.setImageDrawable(mContext.getResources().getDrawable(images[position]));
			}
			else
			{
				rowsubitem.setText(mNavList[position]);
				Log.i("Sample", "Position : "+position);
				
				if(position > images.length)
					return navItem_view;
				
				// A zero resource id means no icon, so the image view is left empty.
				if(images[position] != 0)
					rowimgitem.setImageDrawable(mContext.getResources().getDrawable(images[position]));
			}
			
		}
		

		
        
        return navItem_view;
	}
}

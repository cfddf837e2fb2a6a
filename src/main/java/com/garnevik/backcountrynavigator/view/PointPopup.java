/*
 * Floating popup that shows a title and subtitle for a map point. Tapping its content dismisses it
 * and passes the waypoint id and position to the registered listener. showEdit fills it for an
 * existing waypoint, and showNew fills it for a new point at a position, with id -1. Both then go
 * through showPopup, which places it relative to the given coordinates.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.CoordinateConversion;
import com.garnevik.backcountrynavigator.nav.Position;

import java.text.NumberFormat;

/**
 * PopupMenu floats over map and shows point information 
 * as well as giving options to edit 
 */
public class PointPopup extends PopupWindow implements PopupWindow.OnDismissListener, View.OnClickListener{	
	private float mScaleDensity;
	private NumberFormat fractionFormat=NumberFormat.getInstance();
	TextView tTitle,tSubTitle;
	View mContentView;
    /**
     * Id reported on click: set by showEdit, or -1 after showNew.
     */
    long mWaypointId=-1;
    private Position mPos=null;

    CoordinateConversion converter = new CoordinateConversion();

	

	PointPopupListener listener=null;
    
	public PointPopup(Context context) {
		super(context);
		init(context);
	}

	public PointPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public PointPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	
	
	private void init( Context context)
	{
		setFocusable(true);
		// Lets the popup extend past the screen edges instead of being pushed inside them.
		setClippingEnabled(false);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.point_popup, null);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mScaleDensity = dm.scaledDensity;
		// The fixed size is 220 by 90 times the scaled density (440 by 180 pixels at density 2),
		// but the layout mode of -2, WRAP_CONTENT, for both replaces it so the window takes its
		// content's size.
		this.setWidth((int) (220 * mScaleDensity));
		this.setHeight((int) (90* mScaleDensity));
		
		
		this.setWindowLayoutMode(-2, -2);
		
		this.setContentView(layout);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent_background));
		fractionFormat.setMaximumFractionDigits(0);
		fractionFormat.setGroupingUsed(false);
		
		
		
		tTitle=(TextView)layout.findViewById(R.id.popup_title);
		tSubTitle=(TextView)layout.findViewById(R.id.popup_subtitle);
			

		this.setOnDismissListener(this);
        mContentView = layout;
        layout.setOnClickListener(this);
    
       
	}
	
	/**
	 * Shows waypoint editing details in popup
	 * @param anchor view point
	 * @param title
	 * @param subtitle
	 * @param xPos
	 * @param yPos
	 * @param route_id id of the waypoint
	 */
	public void showEdit(View anchor,String title,String subtitle,int xPos,int yPos,long route_id)
	{	
		

		// mPos is left unchanged, so an edit click reports the position last set by showNew, or
		// null if none.
		this.mWaypointId = route_id;
		tTitle.setText(title);
		tSubTitle.setText(subtitle);
		
		showPopup( anchor, xPos, yPos);
	}

	/**
	 * Shows popup
	 * @param anchor
	 * @param xPos
	 * @param yPos
	 */
	protected void showPopup(View anchor,int xPos,int yPos)
	{
		this.setWindowLayoutMode(-2, -2);
		mContentView.requestLayout();
		// measure(0, 0) passes UNSPECIFIED specs, so w is the content's natural width.
		mContentView.measure(0, 0);
		int w = mContentView.getMeasuredWidth();
		int h = mContentView.getMeasuredHeight();
		int width=this.getWidth();
		int height=this.getHeight();

		int anchorPos[]=new int[2];
		anchor.getLocationInWindow(anchorPos);
		// With BOTTOM|LEFT gravity the y offset counts up from the bottom, so anchor height minus
		// yPos puts the bottom edge at yPos from the top when the anchor fills the window; x =
		// xPos - w/2 centers it, so xPos 500 with w 200 gives 400.
		this.showAtLocation(anchor, Gravity.BOTTOM|Gravity.LEFT, xPos-w/2, anchor.getHeight()-yPos);
	
		

	}
	
	public void showNew(View anchor,int xPos,int yPos, Position pos){
		mWaypointId=-1; //denotes waypoint creation
		
		String title=EditCoordinate.formatPosition(pos);

		tTitle.setText(title);
		tSubTitle.setText(R.string.popup_new_waypoint);
		
		showPopup( anchor,xPos, yPos);
		mPos=pos;
		
	}
	
	public interface PointPopupListener {	
		void pressEvent(long id,Position Pos); 
	}

	@Override
	public void onClick(View v) {
		
		// Dismisses first; without a listener a tap only closes the popup.
		this.dismiss();
		if(listener!=null)
			this.listener.pressEvent(mWaypointId,mPos);
		
		
	}
	@Override
	public void onDismiss() {
		
	}
	
	public void setPointPopupListener(PointPopupListener opl) {
		this.listener=opl;
	}


}

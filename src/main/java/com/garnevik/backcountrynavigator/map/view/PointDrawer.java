/*
 * Loads the waypoints lying strictly inside a bounding box from the map database and fills a
 * RenderParams with their screen points, symbol names and labels. The number of matching rows sets
 * how much detail is kept: above DONTSHOW nothing is set, above SHOWDOTS only points, and at most
 * SHOWLABELS rows also get names. Coordinates are gathered as interleaved longitude/latitude
 * floats and projected by the TileResolver at the end.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.database.Cursor;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.waypoint.WaypointSymbolFactory;

public class PointDrawer
{
	BCNMapDatabase bdb;
	TileResolver resolver;
	
	public PointDrawer(BCNMapDatabase bdb,TileResolver resolver)
	{
		this.bdb=bdb;
		this.resolver=resolver;
	}
	
	public boolean cancelled=false;
	
	// more than this and we only display dots, no symbols
	static final int SHOWDOTS = 500;
	// more than this and we won't display any
	static final int DONTSHOW=2000;
	
	// more than this and we won't display text labels
	static final int SHOWLABELS=60;
	public void plotPoints(CoordinateBoundingBox box, RenderParams p, WaypointSymbolFactory f)
	{
		String sql="SELECT Longitude, Latitude, Name, SymbolName FROM WayPoints WHERE Latitude > " + box.minlat + 
		" AND Latitude < " + box.maxlat + " AND Longitude > " + box.minlon + " AND Longitude < " + box.maxlon;
		Cursor cur=bdb.getDb().rawQuery(sql,null);
		int offsetLon = cur.getColumnIndex("Longitude");
        int offsetLat = cur.getColumnIndex("Latitude");
        int offsetSymbol = cur.getColumnIndex("SymbolName");
        int offsetName = cur.getColumnIndex("Name");
        // The row count is checked before any row is read, so an oversized result is closed
        // without building arrays.
        int count=cur.getCount();
        if (count > DONTSHOW) 
		{
        	cur.close();
        	return;
		}
        // For example, 300 rows gives dotsOnly false and showLabels false, so symbols are kept but
        // names are not.
        boolean dotsOnly=count>SHOWDOTS;
        boolean showLabels=count<=SHOWLABELS;
        
        // Two floats per row, longitude at the even index and latitude at the odd one, so pos
        // indexes this and the symbol and name arrays in step.
        float[] geopoints=new float[count*2];
        if (!dotsOnly)
        	p.symbols=new String[count];
        if (showLabels)
        	p.names=new String[count];
        
        String t;
        int pos=0;
        while (cur.moveToNext())
        {
        	geopoints[2*pos]=(float) cur.getDouble(offsetLon);
        	geopoints[2*pos+1]=(float) cur.getDouble(offsetLat);
        	
        	if (!dotsOnly)
        	{
        		String s = cur.getString(offsetSymbol);
        		t = null;
	            if (f != null && s != null) 
	            {
	                t = f.getSymbol(s);
	                if (t != null)
	                {
	                    p.symbols[pos] = t;
	                }
	            }
	            // fall back to a default symbol when the factory has none
	            if (t == null)
	            {
	                // The match ignores case, so any symbol name containing geocache gets the
	                // geocache fallback.
	                if (s != null && s.toLowerCase().contains("geocache"))
	                {
	                    p.symbols[pos] = "s_geocache";
	                }
	                else
	                {
	                    p.symbols[pos] = "s_triangle_red";
	                }
	            }
        	}
        	if (showLabels)
        	{
        		t = cur.getString(offsetName);
        		p.names[pos] = t;
        	}
        	pos++;
        }
        
        cur.close();
        // Projection uses the zoom level and view size already in p, and the result replaces
        // p.points.
        p.points=resolver.transformToScreen(geopoints, p.level, p.width, p.height, box);
    }
}

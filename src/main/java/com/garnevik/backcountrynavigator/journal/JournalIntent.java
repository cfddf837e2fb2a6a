package com.garnevik.backcountrynavigator.journal;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;

/**
 * Targets of the actions offered in the journal list's options dialog.
 */
public class JournalIntent {
	
	/**
	 * Center on the specified position with zoom and layer
	 * @param lat
	 * @param lon
	 * @param zoom
	 * @param layer
	 */
	@SuppressWarnings("unused")
    public static void centerLocation(double lat, double lon, int zoom, String layer ){
		
	}
	/**
	 * Only centers based on the position not zoom or layer
	 * @param lat
	 * @param lon
	 */
	@SuppressWarnings("unused")
    public static void centerLocation(double lat, double lon)
	{
	
	}
	
	/**
	 * Restart a download
	 * @param layer
	 * @param name
	 * @param p
	 * @param zoom
	 * @param mazoom
	 * @param cbbox
	 */
	public static void restartDownload(String layer,
												String name,
												Position p, int zoom,
												int mazoom,
												CoordinateBoundingBox[] cbbox)
	{
		
		
	}
	
	/**
	 * Erase a download
	 * @param layer
	 * @param name
	 * @param p
	 * @param zoom
	 * @param mazoom
	 * @param cbbox
	 */
	public static void eraseDownload(String layer, String name, Position p,
												int zoom, int mazoom,
												CoordinateBoundingBox[] cbbox)
	{
		
	}
	
	/**
	 * Open a trip
	 * @param tripname
	 */
	public static void openTrip(String tripname)
	{
	}

}

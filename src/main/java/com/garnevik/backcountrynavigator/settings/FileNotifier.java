/*
 * Asks the Android media scanner to index one file with its MIME type, but only when Versioning
 * reports SDK level 11 or higher; below that, nothing happens.
 */
package com.garnevik.backcountrynavigator.settings;

import android.content.Context;
import android.media.MediaScannerConnection;

public class FileNotifier {
	
	public static void notifyAboutFile(Context c, String path, String type) {
		if (Versioning.getSDKNumber()>=11)
		{
			MediaScannerConnectionWrapper.scanSingleFile(c, path, type);
			
		}
	}
	
	static class MediaScannerConnectionWrapper {
	      static void scanSingleFile(Context c, String path, String type) {
	         // The listener is null, so callers get no signal when the scan finishes.
	         MediaScannerConnection.scanFile(c, new String[] { path }, new String[] {type}, null);
	      }
	   }


}

/*
 * Queries filesystem statistics for a path through StatFs and stores its available space, in whole
 * megabytes, as soon as it is constructed.
 */
package com.garnevik.specimen.rootstorage;

import android.os.StatFs;

public class StorageSpaceAvailable extends StatFs {

	public long freeSpace= 0;

	public StorageSpaceAvailable(String path) {
		super(path);
		findFreeSapce();
	}

	public void findFreeSapce() {
		// convert to MB
		try {
			// Casting to long before multiplying keeps large volumes from overflowing int; for
			// example, 4096-byte blocks × 512 available blocks / 1048576 gives 2.
			freeSpace = (long)getBlockSize() *(long)getAvailableBlocks()/(1024 * 1024);
		}catch (IllegalArgumentException e){
		}
	}
}

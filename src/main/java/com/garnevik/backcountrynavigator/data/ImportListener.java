package com.garnevik.backcountrynavigator.data;

public interface ImportListener {
	
	/**
	 * called with any integer value that helps to show progress.
	 */
	public boolean reportProgress(int progress);

}

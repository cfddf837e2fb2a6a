package com.garnevik.specimen.everytrail.objects;

/**
 * A picture of an EveryTrail trip or guide: its id and the URL of its thumbnail.
 */
public class Picture {

	private int id;
	private String thumbnail;

	public void setId(int id) {
		this.id = id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}

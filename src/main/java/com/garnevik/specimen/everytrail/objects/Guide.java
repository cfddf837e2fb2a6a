/*
 * Holds one guide's fields as the purchases answer is parsed into it through the setters; the
 * picture is the only field read back here.
 */
package com.garnevik.specimen.everytrail.objects;

/**
 * A purchased EveryTrail guide as the user/purchases answer describes it.
 */
public class Guide {

	/**
	 * guideId stays 0 until setGuideId is called.
	 */
	private int guideId;
	private String guideStatus;
	private String url;
	private String title;
	private String subtitle;
	private String overview;
	private String price;
	private String created;
	private String tips;
	private String difficulty;
	private String updated;
	/**
	 * rating is a float and the coordinates doubles, while price, created and updated are kept as
	 * text.
	 */
	private float rating;
	private double latitude;
	private double longitude;
	private String location;
	/**
	 * Null until setPicture is called, so callers of getPicture must handle a guide without one.
	 */
	private Picture picture;

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	public void setGuideStatus(String guideStatus) {
		this.guideStatus = guideStatus;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setOverview(String overview) {
		this.overview = overview;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}
}

package com.raldalin.app.interfaces;

/**
 * A map chunk for the watch: the PNG bytes (null when only the offset changes) and the offset of
 * the current position within it. Gson serializes this class by field name.
 */
public class MapData {

	private byte[] image;
	private float offsetX;
	private float offsetY;

	public byte[] getImage() {
		return image;
	}
	public void setImage(byte[] image) {
		this.image = image;
	}
	public float getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}
	public float getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}

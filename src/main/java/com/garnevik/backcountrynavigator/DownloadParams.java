/*
 * Carries one download layer's settings as a Parcelable so they can travel inside an Intent extra.
 * writeToParcel writes the seven fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The getters and setters only read and write
 * the fields, with no checks on the level range or the boxes.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;

/**
 * One layer of a tile download: the server (display name and urn tag), the level range, the
 * boxes to cover, the journal entry it logs against and the intent that shows the result. Travels
 * from DownloadActivity through ShowDiskSpaceActivity to DownloadService as "PARAM_OBJ".
 */
public class DownloadParams implements Parcelable {
	private String layerName;
	private String layerTag;
	private int minLevel;
	private int maxLevel;
	private CoordinateBoundingBox[] boxes;
	private long downloadLogId;
	private Intent centerIntent;

	public DownloadParams() {
	}

	/**
	 * Reads the fields in exactly the order that writeToParcel writes them. Changing the order on
	 * one side and not the other shifts every later read onto the wrong bytes.
	 */
	protected DownloadParams(Parcel in) {
		layerName = in.readString();
		layerTag = in.readString();
		minLevel = in.readInt();
		maxLevel = in.readInt();
		// When a null array was written, createTypedArray returns null, so boxes can come back
		// null.
		boxes = in.createTypedArray(CoordinateBoundingBox.CREATOR);
		downloadLogId = in.readLong();
		// Passes the Intent class loader so that the nested Parcelable can be recreated when it is
		// read back.
		centerIntent = in.readParcelable(Intent.class.getClassLoader());
	}

	public String getLayerName() {
		return layerName;
	}

	/**
	 * Sets the single layerName field that getLayerName returns.
	 */
	public void setLayerNames(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerTag() {
		return layerTag;
	}

	public void setLayerTag(String layerTag) {
		this.layerTag = layerTag;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public CoordinateBoundingBox[] getBoxes() {
		return boxes;
	}

	public void setBoxes(CoordinateBoundingBox[] boxes) {
		this.boxes = boxes;
	}

	public long getDownloadLogId() {
		return downloadLogId;
	}

	public void setDownloadLogId(long downloadLogId) {
		this.downloadLogId = downloadLogId;
	}

	public Intent getCenterIntent() {
		return centerIntent;
	}

	public void setCenterIntent(Intent centerIntent) {
		this.centerIntent = centerIntent;
	}

	/**
	 * Parcel and Intent extras use this creator to rebuild instances. newArray only allocates an
	 * empty array of the given size.
	 */
	public static final Parcelable.Creator<DownloadParams> CREATOR = new Parcelable.Creator<DownloadParams>() {
		@Override
		public DownloadParams createFromParcel(Parcel source) {
			return new DownloadParams(source);
		}

		@Override
		public DownloadParams[] newArray(int size) {
			return new DownloadParams[size];
		}
	};

	/**
	 * Returns 0, so no special contents are declared for this parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(layerName);
		dest.writeString(layerTag);
		dest.writeInt(minLevel);
		dest.writeInt(maxLevel);
		// Each box is written through its own writeToParcel with the same flags. The position of
		// this call must match the createTypedArray read in the constructor.
		dest.writeTypedArray(boxes, flags);
		dest.writeLong(downloadLogId);
		dest.writeParcelable(centerIntent, flags);
	}
}

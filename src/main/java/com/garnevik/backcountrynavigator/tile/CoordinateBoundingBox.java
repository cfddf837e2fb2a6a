/*
 * Immutable longitude/latitude rectangle in degrees, built from explicit edges, from two corner
 * positions or from a Parcel. Static helpers pack a list of boxes into a flat double array and
 * unpack it again. The class implements Parcelable so boxes can travel between Android components.
 * The Parcel constructor reads the four edges in the same order that writeToParcel writes them, so
 * the two must change together.
 */
package com.garnevik.backcountrynavigator.tile;

import android.os.Parcel;
import android.os.Parcelable;

import com.garnevik.backcountrynavigator.nav.Position;

import java.util.List;

public class CoordinateBoundingBox implements Parcelable {

	public final double minlon;
	public final double minlat;
	public final double maxlon;
	public final double maxlat;

	public CoordinateBoundingBox(double minlon, double minlat, double maxlon,
			double maxlat) {
		super();
		this.minlon = minlon;
		this.minlat = minlat;
		this.maxlon = maxlon;
		this.maxlat = maxlat;
	}

	/**
	 * Corners may come in any order because each edge is sorted with min/max: points (10, 60) and
	 * (5, 62) give minlon 5, minlat 60, maxlon 10, maxlat 62.
	 */
	public CoordinateBoundingBox(Position p1, Position p2) {
		minlon = Math.min(p1.lon, p2.lon);
		minlat = Math.min(p1.lat, p2.lat);
		maxlon = Math.max(p1.lon, p2.lon);
		maxlat = Math.max(p1.lat, p2.lat);
	}

	protected CoordinateBoundingBox(Parcel in) {
		minlon = in.readDouble();
		minlat = in.readDouble();
		maxlon = in.readDouble();
		maxlat = in.readDouble();
	}

	public Position getCenter() {
		return new Position((minlon + maxlon) / 2d, (minlat + maxlat) / 2d);
	}

	/**
	 * Estimates a zoom level from the longitude span alone as floor(9 - log2(span)): a span of 2
	 * degrees gives 8 and 0.5 degrees gives 10. A zero span gives log 0 = -infinity, which casts
	 * to Integer.MAX_VALUE.
	 */
	public int getZoomLevel() {
		double span = maxlon - minlon;
		int level1 = (int) Math.floor(9 - Math.log(span) / Math.log(2));
		int level2 = (int) Math.floor(9 - Math.log(span) / Math.log(2));
		return Math.min(level1, level2);

	}

	// ------------------------------------------------
	// STATIC METHODS
	// ------------------------------------------------

	// Each box is stored as minlat, minlon, maxlat, maxlon
	static public double[] toArray(List<CoordinateBoundingBox> bboxes) {
		int len = bboxes.size() * 4;
		double[] outarray = new double[len];
		int index = 0;
		for (CoordinateBoundingBox bbox : bboxes) {
			outarray[index++] = bbox.minlat;
			outarray[index++] = bbox.minlon;
			outarray[index++] = bbox.maxlat;
			outarray[index++] = bbox.maxlon;
		}
		return outarray;
	}

	static public CoordinateBoundingBox[] fromArray(double[] dboxes) {
		// Integer division drops any values beyond a multiple of four. Each group is read in the
		// lat-first order that toArray writes and is reordered into the constructor's lon-first
		// arguments.
		int boxcount = dboxes.length / 4;
		CoordinateBoundingBox[] boxes = new CoordinateBoundingBox[boxcount];
		for (int j = 0; j < boxcount; j++) {
			int index = j * 4;
			boxes[j] = new CoordinateBoundingBox(dboxes[index + 1],
					dboxes[index], dboxes[index + 3], dboxes[index + 2]);
		}
		return boxes;

	}

	// ------------------------------------------------
	// Implement Parcellable
	// ------------------------------------------------

	public static final Parcelable.Creator<CoordinateBoundingBox> CREATOR = new Creator<CoordinateBoundingBox>() {

		@Override
		public CoordinateBoundingBox createFromParcel(Parcel source) {
			return new CoordinateBoundingBox(source);
		}

		@Override
		public CoordinateBoundingBox[] newArray(int size) {
			return new CoordinateBoundingBox[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(minlon);
		dest.writeDouble(minlat);
		dest.writeDouble(maxlon);
		dest.writeDouble(maxlat);

	}

}

/*
 * Holds one set of trip statistics as text values plus a single flag, for
 * TransportDataHandler.sendStatistics to wrap in a STATISTICS response that Gson turns into JSON
 * for the watch.
 */
package com.raldalin.app.interfaces;

public class Statistics {
	
	/**
	 * Values are kept as ready-made text, so any formatting or units must be applied before the
	 * setters are called; Gson uses these field names as the JSON keys, so renaming a field
	 * changes what the watch receives.
	 */
	private String distanceTravelled;
	private String elevationGain;
	private String elevationLoss;
	private String minElevation;
	private String maxElevation;
	private String minGrade;
	private String maxGrade;
	private String movingTime;
	private String avgMovingSpeed;
	private String maxSpeed;
	/**
	 * Sent as a JSON boolean next to the text fields; it stays false unless setFromTrack is
	 * called.
	 */
	private boolean fromTrack;
	
	public String getDistanceTravelled() {
		return distanceTravelled;
	}
	public void setDistanceTravelled(String distanceTravelled) {
		this.distanceTravelled = distanceTravelled;
	}
	public String getElevationGain() {
		return elevationGain;
	}
	public void setElevationGain(String elevationGain) {
		this.elevationGain = elevationGain;
	}
	public String getElevationLoss() {
		return elevationLoss;
	}
	public void setElevationLoss(String elevationLoss) {
		this.elevationLoss = elevationLoss;
	}
	public String getMinElevation() {
		return minElevation;
	}
	public void setMinElevation(String minElevation) {
		this.minElevation = minElevation;
	}
	public String getMaxElevation() {
		return maxElevation;
	}
	public void setMaxElevation(String maxElevation) {
		this.maxElevation = maxElevation;
	}
	public String getMinGrade() {
		return minGrade;
	}
	public void setMinGrade(String minGrade) {
		this.minGrade = minGrade;
	}
	public String getMaxGrade() {
		return maxGrade;
	}
	public void setMaxGrade(String maxGrade) {
		this.maxGrade = maxGrade;
	}
	public String getMovingTime() {
		return movingTime;
	}
	public void setMovingTime(String movingTime) {
		this.movingTime = movingTime;
	}
	public String getAvgMovingSpeed() {
		return avgMovingSpeed;
	}
	public void setAvgMovingSpeed(String avgMovingSpeed) {
		this.avgMovingSpeed = avgMovingSpeed;
	}
	public String getMaxSpeed() {
		return maxSpeed;
	}
	public void setMaxSpeed(String maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public boolean isFromTrack() {
		return fromTrack;
	}
	public void setFromTrack(boolean fromTrack) {
		this.fromTrack = fromTrack;
	}
	
	

}

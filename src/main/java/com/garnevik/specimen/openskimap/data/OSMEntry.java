package com.garnevik.specimen.openskimap.data;

/**
 * What every node of the skimap.org region tree has: its id, name and map count (kept as the raw
 * "count" attribute text).
 */
public class OSMEntry {

	private String id;
	private String name;
	private String mapCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMapCount() {
		return mapCount;
	}

	public void setMapCount(String mapCount) {
		this.mapCount = mapCount;
	}
}

package com.garnevik.specimen.everytrail.objects;

/**
 * An EveryTrail activity (hiking, skiing ...). Its name is what lists and spinners show.
 */
public class ETActivity {

	private int id;
	private String name = "";

	public ETActivity() {
	}

	public ETActivity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * String pieces that the tasks join into request URLs: the base address first, then a base key and
 * a file name.
 */
package com.garnevik.specimen.openskimap.data;

public class OSMConstant {
    // HTTP URL
	public static final String BASE_URL = "https://skimap.org/";

    // Base key
    public static final String REGION_BASE_KEY = "Regions/";
    public static final String SKI_AREA_BASE_KEY = "SkiAreas/";
    public static final String LIST_INDEX_BASE_KEY = "index.xml";
    public static final String XML_EXTENSION = ".xml";

    /**
     * Sits between the ski area key and an id in detail URLs.
     */
    public static final String VIEW = "view/";
}

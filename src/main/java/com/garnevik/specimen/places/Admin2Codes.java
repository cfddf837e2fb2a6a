package com.garnevik.specimen.places;

/**
 * One line of the GeoNames admin2Codes.txt file: "codes" (e.g. "US.CO.107"), name, ascii name and
 * geonameid, as PlacesImporterService reads them and Database.insertAdmin2Codes stores them.
 */
public class Admin2Codes {

    private String codes;
    private String name;
    private String asciiName;
    private String geonameId;

    public String getCodes() { return codes; }

    public void setCodes(String codes) { this.codes = codes; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAsciiName() { return asciiName; }

    public void setAsciiName(String asciiName) { this.asciiName = asciiName; }

    public String getGeonameId() { return geonameId; }

    public void setGeonameId(String geonameId) { this.geonameId = geonameId; }
}

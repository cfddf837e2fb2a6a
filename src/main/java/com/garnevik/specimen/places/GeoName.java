/*
 * Holds one place with its codes, position, population and other columns as plain fields set one
 * by one, and turns it into a one-line label with toString.
 */
package com.garnevik.specimen.places;

/**
 * One place of a GeoNames dump line: the 19 tab-separated columns that PlacesImporterService reads
 * and Database stores. The id and the geonameid are the same value under two names.
 */
public class GeoName {

    /**
     * The single field behind both getId/setId and getGeonameId/setGeonameId, so a write through
     * either pair is read through both.
     */
    private int geonameId;
    private String name;
    private String asciiName;
    private String alternateNames;
    private double latitude;
    private double longitude;
    private String featureClass;
    private String featureCode;
    private String countryCode;
    private String alternateCountryCode;
    private String adminCode1;
    private String adminCode2;
    private String adminCode3;
    private String adminCode4;
    /**
     * Population, elevation and gtopo30 are ints that stay 0 when never set, so 0 cannot be told
     * apart from a missing value.
     */
    private int population;
    private int elevation;
    private int gtopo30;
    private String timezone;
    private String modificationDate;

    public int getId() { return geonameId; }

    public void setId(int id) { this.geonameId = id; }

    public int getGeonameId() { return geonameId; }

    public void setGeonameId(int geonameId) { this.geonameId = geonameId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAsciiName() { return asciiName; }

    public void setAsciiName(String asciiName) { this.asciiName = asciiName; }

    public String getAlternateNames() { return alternateNames; }

    public void setAlternateNames(String alternateNames) { this.alternateNames = alternateNames; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getFeatureClass() { return featureClass; }

    public void setFeatureClass(String featureClass) { this.featureClass = featureClass; }

    public String getFeatureCode() { return featureCode; }

    public void setFeatureCode(String featureCode) { this.featureCode = featureCode; }

    public String getCountryCode() { return countryCode; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getAlternateCountryCode() { return alternateCountryCode; }

    public void setAlternateCountryCode(String alternateCountryCode) { this.alternateCountryCode = alternateCountryCode; }

    public String getAdminCode1() { return adminCode1; }

    public void setAdminCode1(String adminCode1) { this.adminCode1 = adminCode1; }

    public String getAdminCode2() { return adminCode2; }

    public void setAdminCode2(String adminCode2) { this.adminCode2 = adminCode2; }

    public String getAdminCode3() { return adminCode3; }

    public void setAdminCode3(String adminCode3) { this.adminCode3 = adminCode3; }

    public String getAdminCode4() { return adminCode4; }

    public void setAdminCode4(String adminCode4) { this.adminCode4 = adminCode4; }

    public int getPopulation() { return population; }

    public void setPopulation(int population) { this.population = population; }

    public int getElevation() { return elevation; }

    public void setElevation(int elevation) { this.elevation = elevation; }

    public int getGtopo30() { return gtopo30; }

    public void setGtopo30(int gtopo30) { this.gtopo30 = gtopo30; }

    public String getTimezone() { return timezone; }

    public void setTimezone(String timezone) { this.timezone = timezone; }

    public String getModificationDate() { return modificationDate; }

    public void setModificationDate(String modificationDate) { this.modificationDate = modificationDate; }

    /**
     * The label LocationFindTask shows and PlaceAddress.positionFromQueryString reads back, e.g.
     * "Mount Hood, OR, US@45.37,-121.69".
     */
    @Override
    public String toString() {
        StringBuilder title = new StringBuilder();
        // A null name is appended as the text "null", since StringBuilder writes null that way.
        title.append(name);
        // Null and empty codes are both skipped, so no ", , " gap appears.
        if (adminCode1 != null && !adminCode1.isEmpty()) {
            title.append(", ");
            title.append(adminCode1);
        }
        if (countryCode != null && !countryCode.isEmpty()) {
            title.append(", ");
            title.append(countryCode);
        }
        // The "@" is always written, even when both codes are missing, so the coordinates follow
        // it in every label.
        title.append("@");
        // Doubles print through Double.toString, which gives full precision such as 45.3735, and
        // scientific form such as 1.0E-4 for magnitudes below 0.001.
        title.append(latitude);
        title.append(",");
        title.append(longitude);
        return title.toString();
    }
}

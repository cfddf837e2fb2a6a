package com.garnevik.backcountrynavigator.utils;

/**
 * A country by ISO code and display name. Sorted by name; equal when the codes are equal, so a
 * geocoded country is found in the list of CommonFunction.generateCountryList. Shown by its name.
 */
public class Country implements Comparable<Country> {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Country other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Country && code != null && code.equalsIgnoreCase(((Country) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

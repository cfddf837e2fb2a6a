/*
 * Wraps an Android Address returned by place search, and turns search text into a Position.
 * positionFromQueryString tries three forms in order: text containing "@" followed by "lat,lon",
 * text containing "loc:" followed by "lat,lon", and otherwise whatever
 * EditCoordinate.parseCoordinate accepts. toString builds a label that ends in "@lat,lon", which
 * the first branch of positionFromQueryString can read back.
 */
package com.garnevik.backcountrynavigator.places;

import android.location.Address;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.view.EditCoordinate;

/**
 * Class that represent a single Place defined by an Address
 * This object is created and returned by the Place search functions
 */
public class PlaceAddress {



    /**
     * toString reads this without a null check, so it must hold an Address before toString is
     * called.
     */
    Address address = null;

    public PlaceAddress(Address a)
    {
        address = a;
    }

    /**
     * Returns null when text in the "@" or "loc:" form fails to parse. The "@" test runs first, so
     * text containing both markers is read by the "@" branch. searchstring must not be null.
     */
    public static Position positionFromQueryString(String searchstring)
    {
        Position currentPosition = null;
        //if search is a google place string, parse it
        if (searchstring.contains("@"))
        {
            //we have @lat,lon string
            String[] parts = searchstring.split("@");
            if ( parts.length < 2)
                return null;
            String coords = parts[parts.length-1];
            if (!coords.contains(","))
            {
                return null;
            }
            // Only the first two comma fields are read, so "47.5,-121.8,100" gives latitude 47.5
            // and longitude -121.8, and the third field is ignored.
            String[] latLon = coords.split(",");
            if ( latLon.length < 2)
                return null;
            try
            {
                double lat = Double.parseDouble(latLon[0]);
                double lon = Double.parseDouble(latLon[1]);
                // Position takes longitude first, so the parsed order is swapped here.
                currentPosition = new Position(lon, lat);
                return currentPosition;
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else
        if ( searchstring.contains("loc:"))
        {
            // Takes everything after the first "loc:", so "near loc:47.5,-121.8" gives
            // "47.5,-121.8".
            String coords = searchstring.substring( searchstring.indexOf("loc:")+4, searchstring.length());
            if (!coords.contains(","))
            {
                return null;
            }
            String[] latLon = coords.split(",");
            if ( latLon.length < 2)
                return null;
            try
            {
                double lat = Double.parseDouble(latLon[0]);
                double lon = Double.parseDouble(latLon[1]);
                currentPosition = new Position(lon, lat);
                return currentPosition;
            }
            catch (Exception e)
            {
                return null;
            }

        }
        else
        {
            // Any other text goes to the general coordinate parser, and its result is returned as
            // is.
            currentPosition = EditCoordinate.parseCoordinate(searchstring, true);
            return currentPosition;
        }
    }


    @Override
    public String toString() {
        StringBuilder title = new StringBuilder();
        if (address.getFeatureName()!=null)
            title.append(address.getFeatureName());
        else if (address.getLocality()!=null)
            title.append(address.getLocality());
        if (address.getSubAdminArea() !=null)
        {
            title.append(", ");
            title.append(address.getSubAdminArea());
        }
        if (address.getAdminArea() !=null)
        {
            title.append(", ");
            title.append(address.getAdminArea());
        }
        // The coordinates are always appended, so the text after "@" can be parsed back by
        // positionFromQueryString.
        title.append("@");
        title.append(address.getLatitude());
        title.append(",");
        title.append(address.getLongitude());
        return title.toString();
    }

    public Address getAddress() {
        return address;
    }



}

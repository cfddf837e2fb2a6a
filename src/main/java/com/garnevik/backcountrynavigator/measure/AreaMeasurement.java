package com.garnevik.backcountrynavigator.measure;

import com.garnevik.backcountrynavigator.nav.Position;

import java.util.ArrayList;

public class AreaMeasurement {
    ArrayList<Position> mList=new ArrayList<Position>();

    /**
     * The list is kept by reference, so later changes to it affect the result.
     */
    public  AreaMeasurement(ArrayList<Position> list) {
        mList = list;
    }

    private double toRadX(double latone, double lattwo) { //converts difference to radians
        return Math.toRadians(lattwo-latone); }
    private double toRadY(double lat){ return Math.toRadians(lat); }

    private double toSin(double toSinus){return Math.sin(toSinus);}

    /**
     * Area in square metres. The abs makes winding direction irrelevant. An empty list throws, and
     * one or two points give 0 because the closing edge cancels the others.
     */
    public double areaOfPolygon(){
        double totalx = 0;

        //for each edge, add up (lon difference) * (sin(lat1) + 2 + sin(lat2))
        for (int i=0;i<mList.size();i++){
            if (i+1 < mList.size()) {
                Position a=mList.get(i);
                Position b=mList.get(i+1);
                // toRadX(b.lon, a.lon) is a.lon minus b.lon, so the sign of the sum follows the
                // traversal direction.
                totalx += (toRadX(b.lon,a.lon) *
                        (toSin(toRadY(a.lat)) + 2 + toSin(toRadY(b.lat))));
            }
        }

        //close the polygon with the edge from the last point back to the first
        Position a=mList.get(mList.size()-1);
        Position b=mList.get(0);
        totalx += (toRadX(b.lon,a.lon) *
                        (toSin(toRadY(a.lat)) + 2 + toSin(toRadY(b.lat)))
                );

        //scale by the earth radius (in metres) squared
        double area=Math.abs(totalx*6378137.0*6378137.0/2);
        return area;


        }
    }

package com.garnevik.backcountrynavigator.map.view;

import android.graphics.Path;

/**
 * for drawing track segments with pre calculated labelPath
 */
public class TrackSegment {
            /**
             * Values for style; a new segment starts as NORMALSTYLE.
             */
            public static final int NORMALSTYLE = 0;
            public static final int INNERSTYLE = 1;
            public static final int OUTERSTYLE = 2;
            public static final int REVERSESTYLE = 3;



            public Path path;
            public Path labelPath;
            public float totallength;
            public float mx,my; //easy move point ie end
            public int color; //color to use
            public int style;
            String name=null;

            public TrackSegment() {
                style=NORMALSTYLE;
                name=null;

            }
}

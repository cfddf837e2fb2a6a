/*
 * Builds simplified copies of a track at detail levels 1 to 20 and writes them to the PSG table as
 * float blobs with scaled bounding boxes. A level keeps a point only when it moves past that
 * level's threshold, which halves per level, so level 20 keeps the most points. When a split
 * level's row reaches BLOCKSIZE points it is written as a segment tagged with a minimum and
 * maximum level, and the row restarts. Analyze feeds a stored path's points through add, and done
 * writes the rows left at the end.
 */
package com.garnevik.backcountrynavigator.tracks;

import android.content.ContentValues;
import android.database.Cursor;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class TrackOptimizer {

    static final int BLOCKSIZE=200;
    static final int NUMLEVELS=20;
    static final int MULTIPLE=3;
    BCNMapDatabase bdb;

    /**
     * Move thresholds in degrees: level 1 needs 0.5 in x or 0.35 in y, level 10 about 0.00098 or
     * 0.00068; index 0 stays zero.
     */
    double  xthresh[]= new double[NUMLEVELS+1];
    double  ythresh[]= new double[NUMLEVELS+1];

    float   lastX[]= new float[NUMLEVELS+1];
    float   lastY[]= new float[NUMLEVELS+1];
    /**
     * -1 means the level's current segment has no PSG row yet; otherwise it holds the row id to
     * update.
     */
    long    lastSegId[]= new long[NUMLEVELS+1];

    long    mPathID;

    // Scale from degrees to the fixed point integers stored in the bounds columns
    public static final double M = 2097152.0 * 2;

    ArrayList rows[]=new ArrayList[NUMLEVELS+1];
    CoordinateBoundingBox box[]=new CoordinateBoundingBox [NUMLEVELS+1];

    boolean bRecordingMode=false;
    /**
     * Levels whose rows are written as segments: 20 at first, then any that setRecordingMode or
     * nextLevel append.
     */
    ArrayList<Integer> splitLevels=new ArrayList<Integer>();
    
    class Coord {
        public float x;
        public float y;
    }
    
	public TrackOptimizer(BCNMapDatabase bdb,long pathID) {
		this.bdb=bdb;
        mPathID=pathID;
        rows[0]=new ArrayList<Coord>();
        for (int idx=1;idx<=NUMLEVELS;++idx) {
            double levelScale= Math.pow(2.0, idx);
            xthresh[idx]=1d/levelScale;
            ythresh[idx]=.7d/levelScale;
            rows[idx] = new ArrayList<Coord>();
            lastSegId[idx]=-1L;
		}
        splitLevels.add(20);
	}

    /**
     * Called before any add, this makes 1 the last split level, so add feeds only the listed
     * levels and nextLevel picks the next listed lower level for each.
     */
    public void setRecordingMode(float segmentsPerSecond) {
        // Fixed split levels used while recording: 14, 11, 8, 5, 1
        splitLevels.add(14);
        splitLevels.add(11);
        splitLevels.add(8);
        splitLevels.add(5);
        splitLevels.add(1);
        bRecordingMode=true;
    }
	
	public void add(float lon,float lat) {

        Coord pos=new Coord();
        pos.x=lon;pos.y=lat;
        // Marks which levels accepted this point, so only rows that just grew are checked for a
        // split.
        boolean allresult[]=new boolean[NUMLEVELS+1];
        // Levels below the last entry of splitLevels also receive points so nextLevel can compare
        // their row sizes; with only 20 listed that means levels 1 to 19.
        int maxsplit= splitLevels.get(splitLevels.size()-1).intValue();
        for (int level=1;level< maxsplit;++level) {
            allresult[level]=addCoord(pos,level); // return true if put in row ok
        }

        for (int level : splitLevels) {
            allresult[level]=addCoord(pos,level);
        }
		// Is there already a level with more than BLOCKSIZE points ?
        // splitLevels will have a list of levels where splits are still needed

        for (int didx=0;didx<splitLevels.size();++didx) {
            // nextLevel may append to splitLevels while a row is written, so the loop indexes the
            // list and rereads its size, and a level added here is checked in the same call.
            int level= splitLevels.get(didx).intValue();
            if (allresult[level]) checkAndWriteRow(lon,lat,pos,level);
        }

	}

	/**
	 * The box grows with every point, kept or not, so a segment's bounds cover skipped points too.
	 * A point is kept if the row is empty or it lies beyond the threshold from the last kept point
	 * on either axis; at level 10 a move of 0.001 degrees east is kept and 0.0005 is not.
	 */
	private boolean addCoord(Coord pos,int level) {
		if (box[level]==null)
			box[level] =
                    new CoordinateBoundingBox(pos.x,pos.y,pos.x,pos.y);
		else {
			box[level] =
                    new CoordinateBoundingBox(
							Math.min(pos.x,box[level].minlon),
							Math.min(pos.y,box[level].minlat),
							Math.max(pos.x, box[level].maxlon),
							Math.max(pos.y,box[level].maxlat));			
		}
		ArrayList<Coord> liFull = (ArrayList<Coord>) rows[level];
		boolean rc=false;
		if (liFull.isEmpty()) {
            liFull.add(pos);
			rc=true;
		} else {

            Coord lastpos=liFull.get(liFull.size()-1);
			if (Math.abs(lastpos.x-pos.x) > xthresh[level] || Math.abs(lastpos.y-pos.y) > ythresh[level] ) {
                liFull.add(pos);
                rc=true;
			}
		}

		return rc;
	}

    /**
     * Returns the first split level, in list order, below level. If none, it walks down from
     * level-1 to 2 and picks the first level whose row size times MULTIPLE is under currentLength,
     * registering it as a split level; with 200 points at level 20 and 60 at level 15, it picks 15
     * when levels 19 to 16 each hold at least 67. Otherwise it gives 1.
     */
    private int nextLevel(int level,int currentLength) {

        for (Integer llev : splitLevels) {
            if (llev.intValue() < level) return llev.intValue();
        }

        for (int idx=level-1;idx>1;-- idx) {
            int nexttot=MULTIPLE*(rows[idx].size());
            if (nexttot < currentLength) {
                splitLevels.add(idx);
                return idx;
            }
        }
        return 1;
    }


    /**
     * The current point starts the new row, so consecutive segments share it, and the box restarts
     * there; the -1 makes the next write insert a new PSG row instead of updating this one.
     */
    private void checkAndWriteRow(float lon,float lat,Coord pos,int level) {


        ArrayList<Coord> liFull=(ArrayList<Coord>) rows[level];

        if (liFull.size() >= BLOCKSIZE) {
            // write it out
            lastSegId[level]=writeSegment(liFull,nextLevel(level,liFull.size()),level,lastSegId[level]);

            
            liFull.clear();
            liFull.add(pos);
            box[level] =
                    new CoordinateBoundingBox(lon,lat,lon,lat);
            lastSegId[level]=-1L; // set to new segment

        }
    }

    // write the liFull array as a float blob into the PSG table
    // return the segment ID
	private long writeSegment(ArrayList<Coord> liFull,int minlevel,int maxlevel,long lastID) {
		
		// Two 4-byte floats per point, x then y, in ByteBuffer's default big-endian order; 200
		// points make 1600 bytes.
		byte[] buffer=new byte[liFull.size()*8];
		
		FloatBuffer j=ByteBuffer.wrap(buffer).asFloatBuffer();

        for (Iterator<Coord> coord=liFull.iterator();coord.hasNext();) {
            Coord pnt = coord.next();
            j.put(pnt.x);
            j.put(pnt.y);
        }
		
	    ContentValues values=new ContentValues(11);
	    values.put("PathID", mPathID);
	    values.put("Count",liFull.size());
	    values.put("MinLevel",minlevel);
	    values.put("MaxLevel",maxlevel);
        // Bounds come from the max level's box, scaled by M and truncated toward zero; latitude
        // 60.5 gives 253755392.
        int maxlat= (int) (M *  box[maxlevel].maxlat);
        int maxlon= (int) (M *  box[maxlevel].maxlon);
        int minlat= (int) (M *  box[maxlevel].minlat);
        int minlon= (int) (M *  box[maxlevel].minlon);
        values.put("MinLon", minlon);
	    values.put("MaxLon", maxlon);
	    values.put("MinLat", minlat);
	    values.put("MaxLat", maxlat);
        values.put("Buffer", buffer);
        // insert returns the new row id, which the caller keeps; a known id is rewritten in place
        // through SegmentId.
        if (lastID == -1L) {
	        lastID=bdb.getDb().insert("PSG", "PathID", values);
        } else {
            bdb.getDb().update("PSG", values, "SegmentId="+lastID,null);
        }
	    return lastID;
	}

    /**
     * Only split levels are written, and a row holding one point, such as the point carried over
     * after a split, is skipped.
     */
    public void done() {
        for (int didx=0;didx<splitLevels.size();++didx) {
            int idx= splitLevels.get(didx).intValue();
            ArrayList<Coord> listdone=rows[idx];
            if (listdone.size() > 1) {
                writeSegment(listdone, nextLevel(idx,listdone.size()), idx, lastSegId[idx]);
            }
        }
    }


	/**
	 * Points arrive in cursor order. The returned counts are the points still held per level, not
	 * totals written, and index 0 stays 0 since no point is added there; done is not called here.
	 */
	public int[] Analyze() {

	    String querySQL="SELECT lon as X1,lat as Y1 FROM TrackPoints WHERE PathID = "+mPathID;
	    Cursor cur=bdb.getDb().rawQuery(querySQL, null);

		int lonidx=cur.getColumnIndex("X1");
		int latidx=cur.getColumnIndex("Y1");
		
		int counts[]= new int[21];
		float lon,lat;

		for (;cur.moveToNext();) {
			lon=(float) cur.getDouble(lonidx);
			lat=(float) cur.getDouble(latidx);
			add(lon,lat);
		}
		cur.close();

        for (int idx=0;idx<=NUMLEVELS;++idx) {
            counts[idx]=rows[idx].size();
        }

		return counts;
	}


}

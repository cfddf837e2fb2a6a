/*
 * Maps between 512-pixel tiles and a flat grid whose longitude spans -256 to 256 and whose
 * latitude spans 128 down to -128. A level has 2^level columns and 2^(level-1) rows, so degrees
 * per pixel are the same on both axes. The scale helpers feed the tile lookup and the world-pixel
 * converters pixFromLon and pixFromLat. Through them they serve every method that places tiles,
 * shapes or paths on screen. Screen y grows as latitude falls, so each latitude conversion is
 * measured down from 128.
 */
package com.garnevik.backcountrynavigator.tile;

import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;

import com.garnevik.backcountrynavigator.nav.Position;

import java.nio.FloatBuffer;

public class TileResolverGeo implements TileResolver {

	/** This is the size of the tiles on the screen in pixels */
	
	final static int PIXPERTILE=512;
	
	
	/**
	 * Columns at a level; level 1 gives 2 and each further level doubles them.
	 */
	double segmentsx(int level){
		return Math.pow(2,level);
	}

	/**
	 * Rows are half the columns, so level 1 has a single row.
	 */
	double segmentsy(int level){
		return Math.pow(2,level-1);
	}
	
	/**
	 * 256 degrees of latitude spread over all rows of 512 pixels; at level 1 this is 0.5, the same
	 * as lonPerPixel, so pixels stay square in degree space.
	 */
	double latPerPixel(int level){
		return 256d/(segmentsy(level)*PIXPERTILE);
	}
	public double lonPerPixel(int level) {
		return 512d/(segmentsx(level)*PIXPERTILE);

	}

	/**
	 * @category TileResolver
	 */
	
	@Override
	public CoordinateBoundingBox boundingBox(TileID tile) {
		// Tile numbers are 1-based, so tile x covers column x-1 to x; at level 1 xres and yres are
		// 256, and tile (2,1) spans lon 0 to 256 and lat -128 to 128, passed as left, bottom,
		// right, top.
		double xres=lonPerPixel(tile.level)*PIXPERTILE;
		double yres=latPerPixel(tile.level)*PIXPERTILE;
		return new CoordinateBoundingBox(xres*(tile.x-1)-256f,128-yres*tile.y,xres*tile.x-256f,128-yres*(tile.y-1));
	}

	
	/**
	 *  Find tile ID and the pixel offset within that tile for the lon lat given.
	 *  lon is shifted by 256 and lat is measured down from 128.
	 */
	
	@Override
	public TileIDWithOffset findTileID(int level, double lon, double lat) {
		
		double columns=segmentsx(level);
		double degreesFromTop=128-lat;
		double y=(degreesFromTop/256)*segmentsy(level);
		// At level 1 with lon 0, lat 0: y is 0.5, so tileY is 1 with ypix 256; x is exactly 1, so
		// tileX is 2 with xpix 0, which agrees with boundingBox.
		int tileY=1+(int)Math.floor(y);
		double lonFraction=(lon+256)/(512d);
		double x=lonFraction*columns;
		int tileX=1+(int)Math.floor(x);
		double yFraction=y-Math.floor(y);
		double xFraction=x-Math.floor(x);
		int yPixel=(int)Math.rint(yFraction*PIXPERTILE);
		int xPixel=(int)Math.rint(xFraction*PIXPERTILE);
		return new TileIDWithOffset(level,tileX,tileY,xPixel,yPixel);
	}

	/**
	 * @category TileResolver
	 */
	@Override
	public TileSet findTileSet(double centerLon, double centerLat,
			int zoomLevel, int xsize, int ysize, int tileLevel) {
		
		
		TileSet s=new TileSet(xsize,ysize);
		// Step from the center to the top-left screen corner: latitude up by half the height,
		// longitude left by half the width, both at the view zoom.
		double lat=centerLat+(((double)ysize)/2*latPerPixel(zoomLevel));
		double lon=centerLon-(((double)xsize/2)*this.lonPerPixel(zoomLevel));
		TileIDWithOffset wto=this.findTileID(tileLevel, lon, lat);
		
		// When tiles come from a coarser level than the view, one tile pixel covers
		// 2^(zoom-tileLevel) screen pixels, so offsets and tile sizes are scaled by that.
		int multiplier=1;
		if (tileLevel<zoomLevel)
		{
			multiplier=(int)Math.pow(2,(zoomLevel-tileLevel));
		}
		
		// The count per axis includes the partly hidden first tile; width 1080, xpix 100 and
		// multiplier 1 give 1180/512 = 2, plus 1, so 3 columns.
		int xnum=((xsize+(multiplier*wto.xpix))/(PIXPERTILE*multiplier))+1;
		int ynum=((ysize+(multiplier*wto.ypix))/(PIXPERTILE*multiplier))+1;
		
		for (int ix=0;ix<xnum;ix++)
			for (int iy=0;iy<ynum;iy++)
			{
				// Rects are in screen pixels and start left of and above the screen by the
				// corner's offset inside its tile.
				int x1=(-wto.xpix+ix*PIXPERTILE)*multiplier;
				int y1=(-wto.ypix+iy*PIXPERTILE)*multiplier;
				Rect r=new Rect(x1,y1,x1+PIXPERTILE*multiplier,y1+PIXPERTILE*multiplier);
				s.put(new TileID(tileLevel,wto.x+ix,wto.y+iy),r);
			}
		return s;
	}

	@Override
	public int pixelDistanceX(Position start, Position end,  int zoomLevel) {
		// Truncates toward zero; the result is positive when end lies east.
		return (int)((end.lon-start.lon)/lonPerPixel(zoomLevel));
	}

	@Override
	public int pixelDistanceY(Position start, Position end, int zoomLevel) {
		// Start minus end, because screen y grows southward.
		return (int)((start.lat-end.lat)/latPerPixel(zoomLevel));
	}

	

	@Override
	public Position shift(Position p, int x, int y, int zoomlevel) {
		// Positive y moves south, as in screen coordinates.
		return new Position(p.lon+lonPerPixel(zoomlevel)*x,p.lat-latPerPixel(zoomlevel)*((double)y));
	}
	/**
	 * @category TileResolver
	 */
	
	

	@Override
	public Rect findPixelRange(CoordinateBoundingBox range, Position center,
			int xsize, int ysize, int zoomlevel) {
		
		      // Box edges become world pixels; maxlat gives the smaller y because y counts down
		      // from latitude 128.
		      int minx=pixFromLon(zoomlevel,range.minlon);
		      int maxy=pixFromLat(zoomlevel,range.minlat);
		      int miny=pixFromLat(zoomlevel,range.maxlat);
		      int maxx=pixFromLon(zoomlevel,range.maxlon);
		      int centerx=pixFromLon(zoomlevel,center.lon);
		      int centery=pixFromLat(zoomlevel,center.lat);
		      // The rect is made relative to the center's world pixel minus the full xsize and
		      // ysize.
		      centerx-=xsize;
		      centery-=ysize;
		      minx-=centerx;
		      maxx-=centerx;
		      maxy-=centery;
		      miny-=centery;
		return new Rect(minx,
				        miny,
				        maxx,
				        maxy);
	
		}

	/**
	 * Convenience function to convert latitutde to pixel at certain
	 * zoom level;
	 * @param zoomlevel
	 * @param lat
	 * @return
	 */
	private int pixFromLat(int zoomlevel, double lat) {
		 // World pixel row counted down from latitude 128; at level 1, latitude 0 gives 256.
		 return (int)Math.rint((128-lat)/latPerPixel(zoomlevel));
	}
	
	/**
	 * Convenience function to convert longitude to pixel at certain
	 * zoom level;
	 * @param zoomlevel
	 * @param lon
	 * @return
	 */
	private int pixFromLon(int zoomlevel, double lon) {
		 // World pixel column counted from longitude -256; at level 1, longitude 0 gives 512.
		 return (int)Math.rint((lon+256)/(lonPerPixel(zoomlevel)));
	}

	@Override
	public TileID[] findTileRange(CoordinateBoundingBox range, int zoomLevel) {
		
		// Upper-left uses min lon and max lat, lower-right uses max lon and min lat; the pixel
		// offsets are dropped.
		TileID upperLeft=findTileID(zoomLevel,range.minlon,range.maxlat);
		TileID lowerRight=findTileID(zoomLevel,range.maxlon,range.minlat);
		TileID[] target=new TileID[2];
		target[0]=upperLeft;
		target[1]=lowerRight;
		return target;
	}
	/**
	 * @category TileResolver
	 */
	@Override
	public float[] transformToScreen(float[] meters,int zoomlevel,int xSize, int ySize, CoordinateBoundingBox transformbb) {
		// Input holds lon,lat pairs, so its length must be even; results are pixels relative to
		// the top-left of transformbb.
		float[] screenCoords=new float[meters.length];
		int leftoffset=pixFromLon(zoomlevel,transformbb.minlon);
		int topoffset=pixFromLat(zoomlevel,transformbb.maxlat);

		for (int i=0; i<meters.length;i+=2)
	    {
	       float x=pixFromLon(zoomlevel,meters[i]);
	       float y=pixFromLat(zoomlevel,meters[i+1]);
	       screenCoords[i]=x-leftoffset; // take x offset and y offset into account
	       screenCoords[i+1]=y-topoffset;
		}
		return screenCoords;
	}
	@Override
	public CoordinateBoundingBox screenBoundingBox(Position center,
			int zoomlevel, int xSize, int ySize) {
		 
		Position lowerLeft=shift(center,-xSize/2,-ySize/2,zoomlevel);
		Position upperRight=shift(center,xSize/2,ySize/2,zoomlevel);
		return new CoordinateBoundingBox(lowerLeft,upperRight); 
	}
	

	@Override
	public float[] transformToScreen(FloatBuffer bb, int zoomlevel,int xSize, int ySize,CoordinateBoundingBox transformbb) {
		int points=bb.capacity();
		int quarterpoint=points/2; int endpoint=points-2;
	    // Interior vertices are written twice, so each consecutive pair of output points is one
	    // segment; 3 vertices give p0 p1 p1 p2, which is 3 + (3-2) points.
	    int copyCount=(quarterpoint==1)?2:(quarterpoint+(quarterpoint-2));
		float[] screenCoords=new float[copyCount*2];
		int leftoffset=pixFromLon(zoomlevel,transformbb.minlon);
		int topoffset=pixFromLat(zoomlevel,transformbb.maxlat);
        int screenIndex=0;
		for (int i=0; i<points;i+=2)
	    {
	       float x=pixFromLon(zoomlevel,bb.get(i));
	       float y=pixFromLat(zoomlevel,bb.get(i+1));
	       float sx=screenCoords[screenIndex++]=x-leftoffset; // take x offset and y offset into account
	       float sy=screenCoords[screenIndex++]=y-topoffset;
	       if (i!=0 && i!=endpoint)  // duplicate every point except the first and the last one
	       {
	    	   screenCoords[screenIndex++]=sx;
	    	   screenCoords[screenIndex++]=sy;
	       }
		}
		return screenCoords;
	}

	@Override
	public PathDescription transformToPath(FloatBuffer bb, int zoomlevel,
			int xsize, int ysize, CoordinateBoundingBox transformbb) {
		PathDescription description=new PathDescription();
		float lastx = 0,lasty=0;
		float textlength=0;
		int points=bb.capacity();
		description.path=new Path();
		description.labelPath=new Path();
		int leftoffset=pixFromLon(zoomlevel,transformbb.minlon);
		int topoffset=pixFromLat(zoomlevel,transformbb.maxlat);
        for (int i=0; i<points;i+=2)
	    {
	       float sx=pixFromLon(zoomlevel,bb.get(i));
	       float sy=pixFromLat(zoomlevel,bb.get(i+1));
	       // The label anchor is the vertex at half the float count rounded down to even; 5
	       // vertices (10 floats) give index 4, the third vertex.
	       if (i==(((points/2)&(~1))))
	       {
	    	   description.mx=sx-leftoffset;
	    	   description.my=sy-topoffset;
	       }
	       
	       if (i==0)
	       {
	    	   description.path.moveTo(sx-leftoffset,sy-topoffset);
	    	   description.labelPath.moveTo(sx-leftoffset,sy-topoffset);
	    	   // lastx and lasty stay in world pixels; only differences are taken from them, so
	    	   // the offset cancels.
	    	   lastx=sx; 
	    	   lasty=sy;
	    	   continue;
	       }
	       // The last vertex always ends the label path, however short its segment.
	       if (i==points-2)
	       {
	    	   double len=Math.sqrt((sx-lastx)*(sx-lastx) + (sy-lasty)*(sy-lasty));
	           textlength+=len;
	    	   description.path.lineTo(sx-leftoffset,sy-topoffset);
	    	   description.labelPath.lineTo(sx-leftoffset,sy-topoffset);
	    	   lastx=sx; 
	    	   lasty=sy;
	    	   continue;
	       }
	       
	       double len=Math.sqrt((sx-lastx)*(sx-lastx) + (sy-lasty)*(sy-lasty));
	          description.path.lineTo(sx-leftoffset,sy-topoffset);
	          // The label path skips vertices nearer than 20 pixels to the last kept one, and
	          // textlength sums only the segments it keeps.
	          if (len > 20)
	          {
	           textlength+=len;
	           description.labelPath.lineTo(sx-leftoffset,sy-topoffset);
	           lastx=sx; 
	           lasty=sy;
	           
	          } 
		}
        description.textlength=textlength;
		return description;
	}

	@Override
	public float getPixelWidthForDistance(Position location, int zoom,
			float distance) {
		// lonPerPixel times the metres in one unit of longitude at this latitude
		// (Location.distanceBetween takes it as a degree) gives metres per pixel; dividing the
		// distance by that gives pixels.
		double pixpermeter=lonPerPixel(zoom);
		float[] results=new float[2];
		Location.distanceBetween(location.lat,location.lon,location.lat,location.lon+1,results);
		pixpermeter*=results[0];
		return (float) (((double) distance)/pixpermeter);
	}

	@Override
	public int getPixPerTile() {
		return PIXPERTILE;
	}


}

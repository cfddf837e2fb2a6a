/*
 * Converts New Zealand Transverse Mercator grid coordinates to latitude and longitude and back,
 * using series expansions of the transverse Mercator projection. getInstance lazily builds one
 * shared instance, and its constructor calls define_tmprojection once to fill the projection
 * fields; the conversions afterwards only read them. Grid to geodetic goes through nztm_geod,
 * tm_geod and foot_point_lat and returns degrees. Geodetic to grid goes through geod_nztm, geod_tm
 * and meridian_arc, takes radians and returns a formatted string. The two trailing double
 * parameters of tm_geod and geod_tm are not read.
 */
package com.garnevik.backcountrynavigator.data;

/**
 * Converts between New Zealand Transverse Mercator (NZTM) grid references
 * and geodetic coordinates.
 */
public class NZTMConverter {
    private final static String LOG_TAG = NZTMConverter.class.getSimpleName();

    // NZTM constants
    private static final double NZTM_A = 6378137;          //<! equatorial radius
    private static final double NZTM_RF = 298.257222101;   //<! inverse flattening
    /**
     * In degrees; the constructor converts it to radians before storing it in meridian.
     */
    private static final double NZTM_CM = 173.0;           //<! central meridian
    private static final double NZTM_SF = 0.9996;          //<! scale factor
    /**
     * In degrees. Because it is zero, the origin arc om is 0: the linear term and every sine term
     * of meridian_arc vanish at latitude 0.
     */
    private static final double NZTM_OLAT = 0.0;           //<! latitude of origin
    /**
     * Added to the computed offsets, so the point on the central meridian at the equator maps to E
     * 1600000, N 10000000.
     */
    private static final double NZTM_FE = 1600000;         //<! false easting
    private static final double NZTM_FN = 10000000;        //<! false northing
    private static NZTMConverter INSTANCE=null;


    /*--------------------------------------------------------------

      Miscellaneous constants

     --------------------------------------------------------------*/
    private static final double PI = 3.1415926535898;
    /**
     * Used by geod_tm to wrap the longitude difference into the range -PI to PI.
     */
    private static final double TWOPI = 6.2831853071796;
    private static final double rad2deg = 57.295779513082195;

    /*--------------------------------------------------------------

      Projection parameters.

     --------------------------------------------------------------*/
    private double meridian;
    private double scalef;
    private double orglat;
    private double falsee;
    private double falsen;
    /**
     * Factor from grid units to metres. Grid distances are multiplied by it before the series, and
     * results are divided by it afterwards; it is 1.0 here, so NZTM values are in metres.
     */
    private double utom;
    private double rf;
    private double f;
    private double a;
    /**
     * Eccentricity squared, derived from f in define_tmprojection; it is about 0.0066944 for the
     * NZTM inverse flattening.
     */
    private double e2;
    private double ep2;
    /**
     * Meridian arc from the equator to the origin latitude; it makes northings count from orglat
     * rather than from the equator.
     */
    private double om;
    /**
     * Must run before any conversion, because meridian_arc, foot_point_lat and both transforms
     * read the fields it sets. The angles it takes are in radians.
     */
    private void define_tmprojection (double semi_major_axis, double flat_recip, double merid,
                                      double sc_fact, double o_lat, double f_east, double f_north,
                                      double unit)
    {
        double flat;

        this.meridian = merid;   /* pass central meridian */
        this.scalef = sc_fact;   /* pass scale factor */
        this.orglat = o_lat;     /* pass origin latitude  */
        this.falsee = f_east;
        this.falsen = f_north;
        this.utom = unit;

        // An inverse flattening of 0 is treated as a sphere, so f and e2 both become 0.
        if (flat_recip!=0.0)
            flat = 1.0 / flat_recip; /* pass flattening */
        else
            flat = 0.0;
        this.a = semi_major_axis;
        this.rf = flat_recip;
        this.f = flat;

/*--------------------------------------------------------------

Compute ellipsoidal constants.

--------------------------------------------------------------*/
        this.e2 = 2.0 * this.f - this.f * this.f;
        this.ep2 = this.e2 / (1.0 - this.e2);
        // Computed last, because meridian_arc reads the e2 and a values set just above.
        this.om = meridian_arc(this.orglat);
    }

    /**
     * lat is in radians, and the result is in the units of a (metres). Latitude 0 gives 0.
     */
    private double meridian_arc (double lat)
    {
    /*--------------------------------------------------------------

    Computes meridian arc from equator to latitude, lat, using
    a series expansion in terms of the eccentricity squared.

    --------------------------------------------------------------*/
    	final double a2 = 3.0 / 8.0;
    	final double a4 = 15.0 / 256.0;
    	final double a6 = -35.0 / 3072.0;
    	double m;

        double e2 = this.e2;
        double a = this.a;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        m = a * ((1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * lat
                - a2 * (e2 + e4 / 4.0 + 15.0 * e6 / 128.0)    * Math.sin (2 * lat)
                + a4 * (e4 + 3.0  * e6 / 4.0)                 * Math.sin (4 * lat)
                + a6 * e6 * Math.sin (6 * lat));
        return m;
    }


    /**
     * Inverse of meridian_arc: given an arc length m in metres, it returns the latitude in radians
     * whose meridian arc is about m. An arc of 0 gives g = 0 and therefore latitude 0.
     */
    private double foot_point_lat (double m)
    {
    /*--------------------------------------------------------------

    Computes the footpoint latitude, for use in converting transverse
    Mercator coordinates to ellipsoidal coordinates, using a series
    expansion in terms of n = f/(2-f).

    --------------------------------------------------------------*/
		double n;
		double g;
        double f=this.f;
        double a=this.a;

		n = f / (2.0 - f);
		double n2=n*n;
		double n3=n2*n;
        double n4=n2*n2;

		// rectifying latitude
		g = m / (a * (1 - n) * (1 - n2) * (9.0 * n2 / 4.0 + 1 + 225 * n4 / 64.0));

        // The series to order n^4 maps the rectifying latitude g back to geodetic latitude. For
        // NZTM, n ≈ 0.0016792, so the higher terms are tiny.
        return (n * 3.0 / 2.0 - 27.0 * n3 / 32.0) * Math.sin(2 * g) + g
                + (n2 * 21.0 / 16.0 - 55.0 * n4 / 32.0) * Math.sin(4 * g)
                + n3 * 151.0 / 96.0 * Math.sin(6 * g)
                + n4 * 1097.0 / 512.0 * Math.sin(8 * g);
    }

    /**
     * Inputs are in grid units. The northing offset is scaled by utom, divided by scalef and added
     * to om, which gives the meridian arc of the footpoint. Trace: E 1600000, N 10000000 gives arc
     * 0, footpoint latitude 0 and x = 0, so the result is latitude 0, longitude 173.
     */
    private double[] tm_geod(double easting, double northing, double ignored1, double ignored2)
    {
    /*------------------------------------------------------------

    Transforms easting and northing coordinates into latitude and
    longitude.

    Returns a two element array of decimal degrees: lat, lon.

    ---------------------------------------------------------------------------*/

        /* ---------------------------------------------------------------------------

           Projection parameters.

           ---------------------------------------------------------------------------*/
        double falsen = this.falsen;
        double falsee = this.falsee;
        double scalef = this.scalef;
        double e2 = this.e2;
        double a=this.a;
        double longc = this.meridian;
        double oom = this.om;
        double utom = this.utom;

        /*-----------------------------------------------------------------------
        Get the value of phif, the footpoint latitude.
        ----------------------------------------------------------------------*/
        double bphif = foot_point_lat((northing - falsen) * utom / scalef + oom);

        double sphi = Math.sin(bphif);
        double cphi = Math.cos(bphif);
        double w = 1.0 - e2 * sphi * sphi;
        double v = a / Math.sqrt(w);           /* nu */
        // rho is the meridian radius of curvature. eta is the ratio v/rho, and both series below
        // use it.
        double rho = (1.0 - e2) * v / w;
        double eta = v / rho;
        double e = (easting - falsee) * utom;
        // x is the easting offset divided by v and the scale factor; both series are polynomials
        // in x2.
        double x = e / (v * scalef);
        double x2 = x * x;
        // Divides by the cosine of the footpoint latitude, which is 0 at the poles.
        double tphi = sphi / cphi;
        double t2 = tphi * tphi;
        double t4 = t2 * t2;

        /*------------------------------------------------------------
        Now calculate latitude.
        ------------------------------------------------------------*/
        double lat = bphif + tphi * x * e / (scalef * rho) * ((((((1575.0 * t2 + 4095.0) * t2 + 3633.0) * t2 + 1385.0) / 40320.0 * x2
                - (((((11.0 - t2 * 24.0) * 8.0 * eta - (21.0 - 71.0 * t2) * 12.0) * eta
                + ((t2 * 15.0 - 98.0) * t2 + 15.0) * 15.0) * eta + (-3.0 * t2 + 5.0) * t2 * 180.0) * eta + 360.0 * t4) / 720.0) * x2
                + ((eta * -4.0 + (1.0 - t2) * 9.0) * eta + t2 * 12.0) / 24.0) * x2 - 0.5);

        /*------------------------------------------------------------
        Now calculate longitude.
        ------------------------------------------------------------*/
        double lon = longc - x / cphi * ((((((720.0 * t2 + 1320.0) * t2 + 662.0) * t2 + 61.0) / 5040.0 * x2
                - ((((1.0 - 6.0 * t2) * -4.0 * eta + (9.0 - 68.0 * t2)) * eta + 72.0 * t2) * eta + t4 * 24.0) / 120.0) * x2
                + (eta + 2.0 * t2) / 6.0) * x2 - 1.0);

        // Converted from radians to degrees, in latitude, longitude order.
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon)};
    }


    /**
     * Takes longitude first; geod_nztm swaps its arguments to match. Trace: latitude 0 on the
     * central meridian gives l = 0, A = 0 and M = om = 0, so the result is N 10000000, E 1600000.
     */
    private  double[] geod_tm(double lon,double lat,double ignored1,double ignored2)
    {
    /*------------------------------------------------------------
    Transforms latitude and longitude (radians) into northing and
    easting.

    Returns a two element array: N, E.

    ------------------------------------------------------------*/

        double falsen = this.falsen;
        double falsee = this.falsee;
        double scalef = this.scalef;
        double e2 = this.e2;
        double a=this.a;
        double meridian=this.meridian;
        double om = this.om;
        double utom = this.utom;

        // Wrapping keeps l within half a turn of the meridian. A longitude of -179 degrees gives l
        // = -352 degrees, and adding TWOPI makes it +8.
        double l = lon - meridian;
        while ((l > PI)) l-= TWOPI;
        while ((l < (-PI))) l += TWOPI;

        double M = meridian_arc(lat);

        double sphi = Math.sin(lat);      /* sine */
        double w = 1.0 - e2 * sphi * sphi;
        double v = a / Math.sqrt(w);
        // This is v/rho, with rho written out as (1 - e2) v / w.
        double eta = v / ((1.0 - e2) * v / w);
        double cphi = Math.cos(lat);      /* cosine */
        double A = cphi * l;
        double xx = A * A;
        double tphi = sphi / cphi;        /* tangent of latitude */
        double t2 = tphi * tphi;
        double t4 = t2 * t2;
        double t6 = t2 * t4;
        double s6 = 1.0 - 6.0 * t2;
        double twoT2 = 2.0 * t2;

        // Computed N
        double y = (v * tphi * (((((1385.0 - t2 * 3111.0 + t4 * 543.0 - t6) / 40320.0 * xx
                + (((((11.0 - 24.0 * t2) * 8.0 * eta - s6 * 28.0) * eta + (1.0 - 32.0 * t2)) * eta - twoT2) * eta + t4) / 720.0) * xx
                + ((4.0 * eta + 1.0) * eta - t2) / 24.0) * xx + 0.5) * xx) + M - om) * scalef / utom + falsen;

        // Computed E
        double x = scalef * v * l * cphi * ((((61.0 - 479.0 * t2 + 179.0 * t4 - t6) / 5040.0 * xx
                + (((s6 * 4.0 * eta + (t2 * 8.0 + 1.0)) * eta - twoT2) * eta + t4) / 120.0) * xx
                + (eta - t2) / 6.0) * xx + 1.0) / utom + falsee;

        return new double[]{y,x};
    }

    /**
     * Private, so instances come only from getInstance. The central meridian and origin latitude
     * are converted from degrees to radians with the class PI, and unit 1.0 keeps grid values in
     * metres.
     */
    private NZTMConverter()
    {

        define_tmprojection (NZTM_A, NZTM_RF, NZTM_CM * PI / 180.0,NZTM_SF, NZTM_OLAT * PI / 180.0, NZTM_FE, NZTM_FN, 1.0);
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static NZTMConverter getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new NZTMConverter();
        }
        return INSTANCE;
    }

    /**
     * Takes easting and northing in metres and returns {latitude, longitude} in degrees.
     */
    public double[] nztm_geod(double easting, double northing)
    {
        return this.tm_geod(easting,northing,0.0d,0.0d);
    }

    /**
     * Used to convert a latitude and longitude to an NZTM grid reference
     * @param latitude Latitude in radians.
     * @param longitude Longitude in radians.
     * @return the grid reference as "E&lt;easting&gt;,N&lt;northing&gt;".
     */
    public String geod_nztm(double latitude, double longitude)
    {
        // geod_tm takes longitude first and returns {N, E}.
        double[] NE=this.geod_tm(longitude,latitude,0.0,0.0);
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale. Example:
        // latitude 0 and longitude 173 degrees, both in radians, give "E1600000.0,N10000000.0".
        return "E"+String.format(java.util.Locale.ROOT,"%.1f",NE[1])+",N"+String.format(java.util.Locale.ROOT,"%.1f",NE[0]);

    }


}

/*
 * Holds app-wide settings as public static atomic fields with defaults, which other code reads and
 * writes directly; nothing here loads or saves them. Some defaults are built from FileBase when
 * the class loads, so a later change to FileBase does not move mapStyleConfigurationPath or
 * IconFolder. serverUrl redirects web service URLs to serverBase when it is set.
 */
package com.garnevik.backcountrynavigator.settings;

import android.os.Environment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

@SuppressWarnings("restriction")
public class BCNSettings {

	/**
	 * True shows distances in metric units.
	 */
	public static AtomicBoolean MetricDisplay = new AtomicBoolean(true);  //for display distances and metric
	/**
	 * Datum codes; WGS84's value 0 is also the default for CoordinateFormat.
	 */
	public static final int WGS84 = 0;
	public static final int NAD27_CONTIGUOUS_US = 1;
	/**
	 * Codes 3 to 8 select coordinate display formats for CoordinateFormat. Unlike the two datum
	 * codes above, these are not final.
	 */
	public static int UTMCOORDINATES = 3;
	public static int MGRSCOORDINATES = 4;
	public static int OSREFCOORDINATESEN = 5;
	public static int OSREFCOORDINATES6FIG = 6;
	public static int OSREFCOORDINATESLONG = 7;
	public static int NZTM2000 = 8;

	/**
	 * Starts at 0, the WGS84 value, which is shared with the datum codes.
	 */
	public static AtomicInteger CoordinateFormat = new AtomicInteger(WGS84); //for display CoordinateFormat
	public static AtomicInteger DatumType = new AtomicInteger(WGS84); //for display DatumType
	public static AtomicBoolean CompassSnap = new AtomicBoolean(false);
	public static AtomicBoolean MagneticDegrees = new AtomicBoolean(false);
	public static AtomicBoolean LongClickMap = new AtomicBoolean(true);

	/**
	 * ARGB colour int; the leading 0xFF alpha makes the line fully opaque.
	 */
	public static AtomicInteger DefaultTrackColor = new AtomicInteger(0xFF000066);  //Color in which tracks display by default.
	public static AtomicInteger TrackThicknessLine = new AtomicInteger(3);
	public static AtomicReference<String> DefaultSymbol = new AtomicReference<>("");  //name of default Icon
	/**
	 * Holds one of the ICON*SIZE codes below. The codes are not ordered by size: -1 and -2 shrink
	 * the icon, while -3 is one and a half times and -4 is double.
	 */
	public static AtomicInteger IconScaling = new AtomicInteger(0); //Scale up the waypoint icons
	public static final int ICONFULLSIZE = 0;   //full icon size is just full
	public static final int ICONHALFSIZE = -1;  //half icon size is  -1
	public static final int ICONQUARTERSIZE = -2; // quarter is -2
	public static final int ICONHALFMOREFULLSIZE = -3; //one and a half icon size is -3
	public static final int ICONTWOTIMEMOREFULLSIZE = -4; //double icon size is -4
	public static AtomicInteger ExtraScaling = new AtomicInteger(0); //Scale up the waypoint icons
	public static AtomicInteger ShowWaypointLabels = new AtomicInteger(50);
	public static AtomicBoolean ShowPlacesLabels = new AtomicBoolean(false);
	public static AtomicBoolean ShowPlaces = new AtomicBoolean(false);
	public static AtomicBoolean ShowTracksLabels = new AtomicBoolean(false);
	public static AtomicBoolean Showlevel14actdata = new AtomicBoolean(true);

	/**
	 * Resolved once at class load from the external storage root plus "/bcnav". Privileges
	 * concatenates this reference directly, which inserts the held path.
	 */
	public static AtomicReference<String> FileBase = new AtomicReference<String>(Environment.getExternalStorageDirectory() + "/bcnav");


	public static AtomicBoolean heading = new AtomicBoolean(true);
	public static AtomicBoolean speed = new AtomicBoolean(true);
	public static AtomicBoolean accuracy = new AtomicBoolean(true);
	public static AtomicBoolean altitude = new AtomicBoolean(true);
	public static AtomicBoolean totalDistance = new AtomicBoolean(true);
	public static AtomicBoolean movingTime = new AtomicBoolean(true);
	public static AtomicBoolean avgMovingSpeed = new AtomicBoolean(true);
	public static AtomicBoolean altitudeGain = new AtomicBoolean(true);
	public static AtomicBoolean maxSpeed = new AtomicBoolean(true);
	public static AtomicBoolean minAltitude = new AtomicBoolean(true);
	public static AtomicBoolean maxAltitude = new AtomicBoolean(true);
	public static AtomicBoolean minGrade = new AtomicBoolean(true);
	public static AtomicBoolean maxGrade  = new AtomicBoolean(true);
	public static AtomicBoolean startTime = new AtomicBoolean(true);
	public static AtomicBoolean stopTime  = new AtomicBoolean(true);

	public static AtomicInteger DefaultGPSPointerFillColor = new AtomicInteger(0x77FF9900);
	public static AtomicInteger DefaultGPSPointerStrokeColor = new AtomicInteger(0xFF000066);

	/**
	 * No default; null until set elsewhere, so readers must handle null.
	 */
	public static AtomicReference<String> tempFileBase = new AtomicReference<String>();

	/**
	 * Also null by default.
	 */
	public static AtomicReference<String> mapRotationDirection = new AtomicReference<String>();


	public static AtomicBoolean keepgpson = new AtomicBoolean(true);
	public static AtomicBoolean wasnavigating = new AtomicBoolean(false);
	public static AtomicBoolean showedsetting = new AtomicBoolean(true);

	public static AtomicBoolean nmeaenable = new AtomicBoolean(true);
	/**
	 * Trek sort order starts as "pos".
	 */
	public static AtomicReference<String> twsort = new AtomicReference<String>("pos"); //Initialize refereence for trek sort order

	public static AtomicInteger magnifyIncrement = new AtomicInteger(0);

	public static AtomicBoolean disableHelpScreen = new AtomicBoolean(false);
	public static AtomicBoolean showMilsBearing = new AtomicBoolean(false);
    public static AtomicBoolean compassNightMode = new AtomicBoolean(false);

    /**
     * Built from FileBase's value at class load and not updated when FileBase changes later.
     */
    public static AtomicReference<String> mapStyleConfigurationPath = new AtomicReference<String>(FileBase.get() + "/mapstyles/");
    public static AtomicBoolean nauticalMile = new AtomicBoolean(false);
    public static AtomicBoolean HectareAcre = new AtomicBoolean(false);
    /**
     * Null until a mapsforge style menu is stored.
     */
    public static AtomicReference<XmlRenderThemeStyleMenu> mapsForgeThemeStyleMenu = new AtomicReference<XmlRenderThemeStyleMenu>( null  );
	public static AtomicReference<Float> mapsforgeTextScale = new AtomicReference<Float>( 1.0f );
	public static AtomicReference<Float> mapsforgeScaleFactor = new AtomicReference<Float>( 1.0f );
    public static AtomicReference<String> waypointDefaultNameFormat = new AtomicReference<String>( "HH:MM" );
	public static AtomicReference<String> trackDefaultNameFormat = new AtomicReference<String>( "MMddHHmm" );
	public static AtomicReference<String> themeChoice = new AtomicReference<String>( "0" );
	/**
	 * Ends in "/" so that file names can be appended directly; like mapStyleConfigurationPath, it
	 * is fixed at class load.
	 */
	public static AtomicReference<String> IconFolder = new AtomicReference<String>( (FileBase.get()) +"/icons/" );
	public static AtomicBoolean showBoundaryLabels = new AtomicBoolean( true );
	public static AtomicReference<String> compassSensorType = new AtomicReference<String>( "rotation_vector" );
	public static AtomicReference<String> fabNavigationPosition =  new AtomicReference<String>( "right" );
	public static AtomicReference<String> zoomButtonPosition = new AtomicReference<String>( "right" );
	public static AtomicReference<String> mapOrientation = new AtomicReference<String>( "auto" );
	public static AtomicBoolean isAPRSEnable = new AtomicBoolean( false );
	public static AtomicReference<String> mapsforgeLanguage = new AtomicReference<String>( null );
	/**
	 * The waypoint sequence number starts at 1, and the letter index on the next line starts at 0.
	 */
	public static AtomicInteger waypointSequenceNumber = new AtomicInteger( 1 );
	public static AtomicInteger waypointSequenceLetter = new AtomicInteger( 0 );

	/**
	 * All range-ring flags are off by default.
	 */
	public static AtomicBoolean rangeRingOneMileOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingOneFourthMileOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingHalfMileOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingFiveHundFeetOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingOneKMOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingTwoKMOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingThreeKMOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingFourKMOut = new AtomicBoolean( false );
	public static AtomicBoolean rangeRingFiveKMOut = new AtomicBoolean( false );

	// Scheme and host (e.g. "http://127.0.0.1:8080") that replace those of every web service URL
	// the app names; null keeps the URLs as they are.
	public static AtomicReference<String> serverBase = new AtomicReference<String>( null );

	public static String serverUrl(String url) {
		String base = serverBase.get();
		return base == null ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", base);
	}

}

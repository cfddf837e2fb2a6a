package com.garnevik.backcountrynavigator.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.CoordinateConversion;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.MGRSRef;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;
import uk.me.jstott.jcoord.datum.Datum;
import uk.me.jstott.jcoord.datum.OSGB36Datum;
import uk.me.jstott.jcoord.datum.WGS84Datum;
import uk.me.jstott.jcoord.datum.nad27.NAD27ContiguousUSDatum;

/**
 * An Edit Text view that formats Coordinates and parses coordinates and shows the
 * format of the Position relative to current preferences DMS vs Decimal. It also
 * has to track changes to preferences and adjust formats if necessary
 */
public class EditCoordinate extends EditText implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	Location location;

	/**
	 * When the text changes we try to parse the coordinate, if we can, then
	 * this is the Position we create
	 */
	Position position;

	/** Use a NumberFormat to get rid of Grouping in OSRef easting/northing */
	static NumberFormat fractionFormat = NumberFormat.getInstance();
	static {
		// No fraction, at least five digits and no grouping. For example, an easting of 5123.7
		// formats as "05124".
		fractionFormat.setMaximumFractionDigits(0);
		fractionFormat.setMinimumIntegerDigits(5);
		fractionFormat.setGroupingUsed(false);
	}
	
	/**
	 * If we display the formatted coordinate and the user presses done, we
	 * never want to change it, so this variable tracks the original formatted
	 * text and sets it as good, that way we eliminate accuracy issues on round
	 * trip
	 */
	String mOriginalText = "";
	/**
	 * If we display the formattedCoordinate, then this is the Position created
	 * from that formatted string
	 */
	Position mOriginalPosition = null;
	CoordinateConversion converter = new CoordinateConversion();;

	public EditCoordinate(Context context) {
		super(context);
		init();
	}

	public EditCoordinate(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditCoordinate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		setHint(R.string.hint_latlon);
		// Get preferences and register for changes
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// The view itself is the listener, so format or datum changes made elsewhere reformat this
		// field while a position is set.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Returns null if position has not been set with a valid Coordinate
	 */
	public Position getPosition() {
		return position;
	}
	
	public void setPosition(Position position) {
		this.position=position;
		String text=formatPosition(position);
		if (text != null) {
			// Recording the exact text that was shown lets onTextChanged take this position back
			// without a lossy reparse. When formatting fails, position still changes but the text
			// and the remembered original are kept.
			mOriginalText = text;
			mOriginalPosition = position;
			setText(text);
		}

	}

	/**
	 * Returns Formatted Coordinate string based on preferences
	 * @param position on the globe
	 * @return the formatted string, or null if it could not be formatted
	 */
	public static String formatPosition(Position position) {
		String formattedCoordinate = null;

		// Check format using Coordinate Conversion
		if (BCNSettings.CoordinateFormat.get() < BCNSettings.UTMCOORDINATES) {
			// The lat/lon format value is passed straight to convert as outputType, so those
			// formats must be 0, 1 or 2. Any other value throws, is logged, and returns null.
			try {
				LatLng orig = new LatLng(position.lat,position.lon);
				orig=determineDatum(orig);
				formattedCoordinate = convert(orig.getLatitude(), 
						BCNSettings.CoordinateFormat.get())	+ "," + convert(orig.getLongitude(),
								BCNSettings.CoordinateFormat.get());
			} catch (Exception e) {
				Log.e("EditCoodinate", "setPosition", e);
			}
		}
		// Check for UTM flag
		else if (BCNSettings.CoordinateFormat.get() == BCNSettings.UTMCOORDINATES) {
			try {
				LatLng orig = new LatLng(position.lat, position.lon);
				orig=determineDatum(orig);
				UTMRef down = orig.toUTMRef();
				formattedCoordinate = down.toString();
			} catch (Exception e) {
				Log.e("EditCoodinate", "setPosition", e);
			}

		}
		// Check for MilitaryGrid flag
		else if (BCNSettings.CoordinateFormat.get() == BCNSettings.MGRSCOORDINATES) {
			try {

				LatLng ll = new LatLng(position.lat, position.lon);
				ll = determineDatum(ll);
				MGRSRef mt = ll.toMGRSRef();
				formattedCoordinate = mt.toString();
			} catch (Exception e) {
				Log.e("EditCoodinate", "setPosition", e);
			}
		}  else
		if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATESEN) {
			try {
				formattedCoordinate="OSRef:Out of Range";
				LatLng ll = new LatLng(position.lat, position.lon);
				ll.toDatum(OSGB36Datum.getInstance());
				// toDatum converts the LatLng in place, so the OSRef is built from OSGB36
				// coordinates. The placeholder text set just above stays as the result whenever
				// any of these steps throws.
				OSRef osgb = new OSRef(ll);
				formattedCoordinate=fractionFormat.format(osgb.getEasting()) + " " + fractionFormat.format(osgb.getNorthing()); 
			} catch (Exception e) {
			}
		} else
			if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATES6FIG) {
				try {
					formattedCoordinate="OSRef:Out of Range";
					LatLng ll = new LatLng(position.lat, position.lon);
					ll.toDatum(OSGB36Datum.getInstance());
					OSRef osgb = new OSRef(ll);
					formattedCoordinate=osgb.toSixFigureString(); 
				} catch (Exception e) {
				}
			}  else
				if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATESLONG) {
					try {
						formattedCoordinate="OSRef:Out of Range";
						LatLng ll = new LatLng(position.lat, position.lon);
						ll.toDatum(OSGB36Datum.getInstance());
						OSRef osgb = new OSRef(ll);
						formattedCoordinate=osgb.toLongString(); 
					} catch (Exception e) {
					}
				}
		return formattedCoordinate;
	}


	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		boolean bIsCorrect=true;
		String textString=text.toString();
		//If Coordinate is pretty much the same as before, don't bother parsing and converting
		if (textString.equals(mOriginalText)) {
			position=mOriginalPosition;
		} else {
			position=null;
			bIsCorrect=checkParse(textString);
		}
		if(bIsCorrect==true){
			setTextColor(getContext().getResources().getColor(R.color.color_coord_correct));
		}else{
			setTextColor(getContext().getResources().getColor(R.color.color_coord_incorrect));
		}
		
	}	
	
	/**
	 * Checks whether the text can be parsed in the current coordinate format;
	 * if it can, the parsed Position is saved
	 * 
	 * @param text
	 * @return true if the text was parsed
	 */
	private boolean checkParse(String text) {
		if (text == null)
			return false;
		if (text.trim().length() <= 0)
			return false;
		if (BCNSettings.CoordinateFormat.get()==BCNSettings.UTMCOORDINATES) {
			try {
				StringTokenizer st = new StringTokenizer(text);
				// The UTM text must be exactly four whitespace-separated tokens: zone, band,
				// easting and northing, e.g. "30 U 699375 5710164". Only the first character of
				// the band token is used. Any other count falls through to return false.
				if (st.countTokens()==4) {
					Datum utmDatum=null;
					
					// Datum values other than 0 or 1 leave the datum null.
					switch(BCNSettings.DatumType.get()){
					case 0:
						utmDatum=WGS84Datum.getInstance();
						break;
					case 1:
						utmDatum=NAD27ContiguousUSDatum.getInstance();
						break;
					}
					UTMRef cord = new UTMRef(Integer.parseInt(st.nextToken()),
	                        st.nextToken().charAt(0), 
	                        Double.parseDouble(st.nextToken()),
	                        Double.parseDouble(st.nextToken()),
	                        utmDatum);
					LatLng tempCoordinates= cord.toLatLng();
					// Every parse converts to WGS84 in place before the Position is built, so
					// position is always held in WGS84 whatever datum the text was read in.
					tempCoordinates.toDatum(WGS84Datum.getInstance());;
					// Position takes longitude first and latitude second, here and in every other
					// branch.
					position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
					return true;
				} 
			} catch (Exception e) {
			}
		}
		// doing it MilitaryGrid
		else if (BCNSettings.CoordinateFormat.get() == BCNSettings.MGRSCOORDINATES) {
			try {

				Datum mgrsDatum=null;
				switch(BCNSettings.DatumType.get()){
				case 0:
					mgrsDatum=WGS84Datum.getInstance();
					break;
				case 1:
					mgrsDatum=NAD27ContiguousUSDatum.getInstance();
					break;
				}
				MGRSRef cord = new MGRSRef(text, mgrsDatum);
				LatLng tempCoordinates= cord.toLatLng();
				tempCoordinates.toDatum(WGS84Datum.getInstance());;
				position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());

				return true;
			} catch (Exception e) {
			}
		} else
			if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATESEN) {
				try {
					// Easting and northing may be separated by commas, spaces or both. Tokens
					// after the second are ignored.
					StringTokenizer st = new StringTokenizer(text,", ");
					double x=Double.parseDouble(st.nextToken());
					double y=Double.parseDouble(st.nextToken());
					OSRef cord = new OSRef(x,y);
					LatLng tempCoordinates= cord.toLatLng();
					tempCoordinates.toDatum(WGS84Datum.getInstance());;
					position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());

					return true;
				} catch (Exception e) {
				}
			} else
				if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATES6FIG) {
					try {
						OSRef cord = new OSRef(text);
						LatLng tempCoordinates= cord.toLatLng();
						tempCoordinates.toDatum(WGS84Datum.getInstance());;
						position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());

						return true;
					} catch (Exception e) {
					}
				} else
					if (BCNSettings.CoordinateFormat.get() == BCNSettings.OSREFCOORDINATESLONG) {
						try {
							OSRef cord = OSRef.createFromLongString(text);
							LatLng tempCoordinates= cord.toLatLng();
							tempCoordinates.toDatum(WGS84Datum.getInstance());;
							position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());

							return true;
						} catch (Exception e) {
						}
					} 
					else {
						// Parse coordinate as latitude,longitude in decimal
						// degrees or Degrees Minutes Seconds
						if (text.contains(",")) {
							// Only the first comma splits the text. Latitude comes before the
							// comma and longitude after it, and a second comma makes the longitude
							// fail to parse.
							String[] coordinates = text.split(",", 2);
							try {
								double lon=convert(coordinates[1]);
								double lat=convert(coordinates[0]);		
								Datum coordDatum;
								// In the lat/lon branch any datum value other than 1 means WGS84.
								if (BCNSettings.DatumType.get() == 1) {
									coordDatum=NAD27ContiguousUSDatum.getInstance();
								} else {
									coordDatum=WGS84Datum.getInstance();
								}
								LatLng tempCoordinates=new LatLng(lat, lon,coordDatum);
								tempCoordinates.toDatum(WGS84Datum.getInstance());;
								position=new Position(tempCoordinates.getLongitude(),tempCoordinates.getLatitude());
								return true;								
							} catch (IllegalArgumentException e) {
							} catch (Exception f) {
							} 
						}
					}
		return false;
	}

	private static LatLng determineDatum(LatLng orig){
		int tempType=BCNSettings.DatumType.get();
		// Datums are compared by name, and orig is converted in place. The returned object is the
		// same one that was passed in.
		if (tempType==0&&!orig.getDatum().getName().equals(WGS84Datum.getInstance().getName())){
			orig.toDatum(WGS84Datum.getInstance());
		}else if(tempType==1&&!orig.getDatum().getName().equals(NAD27ContiguousUSDatum.getInstance().getName())){
			orig.toDatum(NAD27ContiguousUSDatum.getInstance());
		}
		return orig;
	}
	@Override
	public boolean onTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		String defaultValue = "0";
		// Check for coordinate pref
		if (key.equals("coord_preference")) {
			// The preference is stored as a string holding an integer. A non-numeric value throws
			// NumberFormatException. The setting must be updated before setPosition, because
			// formatPosition reads it to redisplay the current position in the new format.
			BCNSettings.CoordinateFormat.set(Integer.valueOf(sharedPreferences
					.getString(key, defaultValue)));
			if (position!=null){
				setPosition(position);
			}
		}
		// Check for datum pref
		if (key.equals("datum_preference")) {
			BCNSettings.DatumType.set(Integer.valueOf(sharedPreferences
					.getString(key, defaultValue)));
			if (position!=null){
				setPosition(position);
			}
		}
	}

	/**
	 * Converts a coordinate latitude or longitude value to structured output.
	 * @param coordinate the coordinate value, in decimal degrees, between
	 * -180 and +180
	 * @param outputType 0 for d format, 1 for dm format, 2 for dms
	 * format
	 * @return the structured format String, formed as follows:
	 * "[-]ddd mm ss" (outputType = 2), "[-]ddd mm" (outputType =
	 * 1), or "[-]ddd" (outputType = 0)
	 */
	public static String convert(double coordinate, int outputType) {
		if (coordinate < -180.0 || coordinate > 180.0
				|| Double.isNaN(coordinate)) {
			throw new IllegalArgumentException("coordinate=" + coordinate);
		} 
		if (outputType != 0 && outputType != 1 && outputType != 2) {
			throw new IllegalArgumentException("outputType=" + outputType);
		} else {
			StringBuilder sb = new StringBuilder();

			// The sign is split off first so that floor works on the magnitude. Formatting -122.25
			// with outputType 1 gives "-122 15".
			if (coordinate < 0.0) {
				sb.append('-');
				coordinate = -coordinate;
			}

			// The US symbols keep the decimal separator a point in every locale, so the output can
			// be parsed back with Double.parseDouble. At most six fraction digits are kept.
			DecimalFormat df = new DecimalFormat("###.######",
					new DecimalFormatSymbols(Locale.US));
			if (outputType == 1 || outputType == 2) {
				// For example, 45.51 with outputType 2 gives degrees 45 and 0.51*60 = 30.6
				// minutes, so minutes 30 and 0.6*60 = 36 seconds. The result is "45 30 36".
				// The value is first rounded to millionths of the last field, so any carry moves
				// into the minutes or degrees instead of showing 60.
				long perDegree = outputType == 2 ? 3600000000L : 60000000L;
				long scaled = Math.round(coordinate * perDegree);
				int degrees = (int) (scaled / perDegree);
				sb.append(degrees);
				sb.append(' ');
				scaled -= degrees * perDegree;
				if (outputType == 2) {
					int minutes = (int) (scaled / 60000000L);
					sb.append(minutes);
					sb.append(' ');
					scaled -= minutes * 60000000L;
				}
				coordinate = scaled / 1000000.0;
			}
			sb.append(df.format(coordinate));
			return sb.toString();
		}
	}

	/**
	 * Parses a given structured coordinate string and calculates the decimal
	 * degrees equivalent.
	 * 
	 * @param coordinateIn String to be parsed as "[-]ddd", "[-]ddd mm" or
	 *            "[-]ddd mm ss". Valid field delimiters are ":", " ", "N",
	 *            "S", "W", "E" (either case), "'", "\"" and the degree sign.
	 * @exception java.lang.IllegalArgumentException thrown if string is not in
	 *                a valid format or the degrees, minutes or seconds are out
	 *                of range.
	 * @return double coordinate value
	 */
	public static double convert(String coordinateIn) {
		if (coordinateIn == null) {
			throw new NullPointerException("coordinate");
		} else {
			double seconds = 0.0;
			double minutes = 0.0;
			double degrees = 0.0;
			String token = null;
			String mustBeNull = null;
			boolean southOrWest = false;

			String coordinate=coordinateIn;
			// An empty string throws StringIndexOutOfBoundsException here rather than
			// IllegalArgumentException.
			if (coordinate.charAt(0) == '-') {
				coordinate = coordinate.substring(1);
				southOrWest = true;
			}

			// The hemisphere letters are field delimiters only and never change the sign. Only a
			// leading '-' makes the value negative.
			StringTokenizer st = new StringTokenizer(coordinate, ": NnSsWwEe'\"\u00B0");
			int tokens = st.countTokens();
			if (tokens < 1) {
				throw new IllegalArgumentException("coordinate=" + coordinate);
			} else {
				try {
					token = st.nextToken(); // could be first (dd), second (mm),
					// or third (ss)
					if (tokens == 1) { // interpret as dd
						degrees = Double.parseDouble(token);
						return southOrWest ? -degrees : degrees;
					} else {
						mustBeNull = st.nextToken(); // if mm or ss, assign token
						// to mustBeNull
					}

					// With two or more tokens the degrees must be an integer. With three tokens
					// the minutes must be an integer too, and only the last field may carry a
					// fraction.
					degrees = Integer.parseInt(token);
					if (st.hasMoreTokens()) {
						minutes = Integer.parseInt(mustBeNull);
						seconds = Double.parseDouble(st.nextToken());
					} else {
						minutes = Double.parseDouble(mustBeNull);
					}

					// The value 180 is accepted only as "-180 0 0". Any other degrees value above
					// 179 is rejected. Latitude is not held to 90 here.
					boolean b180 = southOrWest && degrees == 180 && minutes == 0.0 && seconds == 0.0;
					if (degrees >= 0.0 && (degrees <= 179 || b180)) {
						if (minutes >= 0.0 && minutes < 60.0) {
							if (seconds >= 0.0 && seconds < 60.0) {
								// For example, "45 30 36" gives (45*3600 + 60*30 + 36)/3600 =
								// 45.51.
								degrees = (degrees * 3600.0 + 60.0 * minutes + seconds) / 3600.0;
								return southOrWest ? -degrees : degrees;
							} else {
								throw new IllegalArgumentException("coordinate=" + coordinate);
							}
						} else {
							throw new IllegalArgumentException("coordinate=" + coordinate);
						}
					} else {
						throw new IllegalArgumentException("coordinate=" + coordinate);
					}
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(new StringBuilder().append("coordinate=").append(coordinate).toString());
				}
			}
		}
	}

	/**
	 * Parses various valid string coordinate formats and optionally DMx and
	 * Decimal Format depending on checkAllFormats Parses DMS,DDD,UTM,MGRS
	 * Formats
	 * 
	 * @param text
	 * @param checkAllFormats
	 * @return the parsed Position, or null if the text could not be parsed
	 */
	@SuppressLint("DefaultLocale")
	public static Position parseCoordinate(String text,
			boolean checkAllFormats) {
		// With checkAllFormats the order of attempts matters. A comma means lat/lon only.
		// Otherwise four tokens mean UTM and anything else means MGRS. Failure then falls through
		// to OS easting/northing, then the six-figure reference, then the long string. The first
		// format that parses wins. Without checkAllFormats only the format chosen in settings is
		// tried. In every case null means nothing parsed.
		Position position = null;
		if (text == null)
			return null;
		if (text.trim().length() <= 0)
			return null;
		if (checkAllFormats) {

			if (text.contains(",")) {
				String[] coordinates = text.split(",", 2);
				try {
					double lon=convert(coordinates[1]);
					double lat=convert(coordinates[0]);
					// The S and W delimiters are dropped by convert, so those signs come from here.
					// An 's' in the latitude part or a 'w' in the longitude part makes it negative.
					if (coordinates[0].toLowerCase().contains("s")){
						lat=-Math.abs(lat);
					}
					if (coordinates[1].toLowerCase().contains("w")){
						lon=-Math.abs(lon);
					}
					Datum coordDatum;
					if (BCNSettings.DatumType.get() == 1) {
						coordDatum=NAD27ContiguousUSDatum.getInstance();
					} else {
						coordDatum=WGS84Datum.getInstance();
					}
					LatLng tempCoordinates=new LatLng(lat, lon,coordDatum);
					tempCoordinates.toDatum(WGS84Datum.getInstance());;
					position=new Position(tempCoordinates.getLongitude(),tempCoordinates.getLatitude());
				} catch (IllegalArgumentException e) {
				} catch (Exception f) {
				} 
			} else {
				// Handle UTM,MGRS,and OSgrid refs
				try {
					Datum coordDatum=null;
					switch(BCNSettings.DatumType.get()){
					case 0:
						coordDatum=WGS84Datum.getInstance();
						break;
					case 1:
						coordDatum=NAD27ContiguousUSDatum.getInstance();
						break;
					}
					StringTokenizer st = new StringTokenizer(text);
					// Four tokens are always tried as UTM. When that throws, MGRS is not tried,
					// and the OS easting/northing attempt follows.
					if (st.countTokens()==4) {
						
						UTMRef cord = new UTMRef(Integer.parseInt(st.nextToken()),
		                        st.nextToken().charAt(0), 
		                        Double.parseDouble(st.nextToken()),
		                        Double.parseDouble(st.nextToken()),
		                        coordDatum);
						LatLng tempCoordinates= cord.toLatLng();
						tempCoordinates.toDatum(WGS84Datum.getInstance());;
						position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
					} else
					 {
						MGRSRef cord = new MGRSRef(text, coordDatum);
						LatLng tempCoordinates= cord.toLatLng();
						tempCoordinates.toDatum(WGS84Datum.getInstance());;
						position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
					} 
				} catch (Exception e) {
					// Handle OS grid easting and northing
					try {
						StringTokenizer st = new StringTokenizer(text,", ");
						double x=Double.parseDouble(st.nextToken());
						double y=Double.parseDouble(st.nextToken());
						OSRef cord = new OSRef(x,y);
						LatLng tempCoordinates= cord.toLatLng();
						tempCoordinates.toDatum(WGS84Datum.getInstance());;
						position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
					} catch (Exception f) {
						// Handle OS Grid ref 6 Digit Reference for example:
						// TQ123652
						try {
						String ncoord=text.toString();
						// Only when the character at index 6 is a space are all spaces removed.
						// For example, "TQ 123 652" becomes "TQ123652". Text shorter than 7
						// characters throws here, and the long-string form is tried next.
						String temp=ncoord.substring(6, 7);
						if(temp.equals(" ")){
							ncoord=ncoord.replace(" ", "");
						}
							OSRef cord = new OSRef(ncoord);
							LatLng tempCoordinates= cord.toLatLng();
							tempCoordinates.toDatum(WGS84Datum.getInstance());;
							position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
						} catch (Exception g) {
							// Handle OS Grid ref long string
							try {
								OSRef cord = OSRef.createFromLongString(text);
								LatLng tempCoordinates= cord.toLatLng();
								tempCoordinates.toDatum(WGS84Datum.getInstance());;
								position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
							} catch (Exception g1) {
								// Every format failed, so null is returned.
								position = null;
							}
						}
					}
				}
			}
		}

		// Now Check format using Coordinate Conversion
		else {
		
		if (BCNSettings.CoordinateFormat.get()==BCNSettings.UTMCOORDINATES) {
			try {
				StringTokenizer st = new StringTokenizer(text);
				if (st.countTokens()==4) {
					Datum utmDatum=null;
					
					switch(BCNSettings.DatumType.get()){
					case 0:
						utmDatum=WGS84Datum.getInstance();
						break;
					case 1:
						utmDatum=NAD27ContiguousUSDatum.getInstance();
						break;
					}
					UTMRef cord = new UTMRef(Integer.parseInt(st.nextToken()),
	                        st.nextToken().charAt(0), 
	                        Double.parseDouble(st.nextToken()),
	                        Double.parseDouble(st.nextToken()),
	                        utmDatum);
					LatLng tempCoordinates= cord.toLatLng();
					tempCoordinates.toDatum(WGS84Datum.getInstance());;
					position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// doing it MilitaryGrid
		else if (BCNSettings.CoordinateFormat.get() == BCNSettings.MGRSCOORDINATES) {
			try {
				Datum mgrsDatum=null;
				switch(BCNSettings.DatumType.get()){
				case 0:
					mgrsDatum=WGS84Datum.getInstance();
					break;
				case 1:
					mgrsDatum=NAD27ContiguousUSDatum.getInstance();
					break;
				}
				MGRSRef cord = new MGRSRef(text, mgrsDatum);
				LatLng tempCoordinates= cord.toLatLng();
				tempCoordinates.toDatum(WGS84Datum.getInstance());;
				position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
			} catch (Exception e) {
			}
		} else
		if (BCNSettings.CoordinateFormat.get()==BCNSettings.OSREFCOORDINATESEN) {
			try {
				StringTokenizer st = new StringTokenizer(text,", ");
				double x=Double.parseDouble(st.nextToken());
				double y=Double.parseDouble(st.nextToken());
				OSRef cord = new OSRef(x,y);
				LatLng tempCoordinates= cord.toLatLng();
				tempCoordinates.toDatum(WGS84Datum.getInstance());;
				position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
			} catch (Exception e) {
			}
		}else
			if (BCNSettings.CoordinateFormat.get()==BCNSettings.OSREFCOORDINATES6FIG) {
				try {
					OSRef cord = new OSRef(text);
					LatLng tempCoordinates= cord.toLatLng();
					tempCoordinates.toWGS84();
					position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
				} catch (Exception e) {
				}
			}else if (BCNSettings.CoordinateFormat.get()==BCNSettings.OSREFCOORDINATESLONG) {
				try {
					OSRef cord = OSRef.createFromLongString(text);
					LatLng tempCoordinates= cord.toLatLng();
					tempCoordinates.toDatum(WGS84Datum.getInstance());;
					position = new Position(tempCoordinates.getLongitude(), tempCoordinates.getLatitude());
				} catch (Exception e) {
				}
			} else
				// Must check for Long Lat
				if (text.contains(",")) {
					String[] coordinates = text.split(",", 2);
					try {
						double lon=convert(coordinates[1]);
						double lat=convert(coordinates[0]);
						Datum coordDatum;
						if (BCNSettings.DatumType.get() == 1) {
							coordDatum=NAD27ContiguousUSDatum.getInstance();
						} else {
							coordDatum=WGS84Datum.getInstance();
						}
						LatLng tempCoordinates=new LatLng(lat, lon,coordDatum);
						tempCoordinates.toDatum(WGS84Datum.getInstance());;
						position=new Position(tempCoordinates.getLongitude(),tempCoordinates.getLatitude());
					} catch (IllegalArgumentException e) {
					} catch (Exception f) {
					} 
				}
			}
		
		return position;
	}

}

/*
 * Maps short feature names to web addresses of KML icon images, such as place words, numbered
 * markers in several colour spellings and pushpin colours. When a name is not in the table, the
 * lookup returns a red pushpin image instead. getInstance creates one shared object on first use,
 * and its private constructor fills the lookup table once. After that, getIconLinkGoogleEarth only
 * reads the table and always returns a non-null URL string.
 */
package com.garnevik.backcountrynavigator.utils;

import java.util.HashMap;

/**
 * Keeps no per-call state: every lookup reads the one table built when getInstance first creates
 * an object.
 */
public class GoogleEarthIconsGenerator {

    /**
     * Holds the shared object; it is null until getInstance first runs, and nothing in the class
     * resets it afterwards.
     */
    private static GoogleEarthIconsGenerator INSTANCE;
    /**
     * Lookup table from an exact, case-sensitive name to an icon URL. Many keys share one URL, so
     * a URL cannot be mapped back to a single name. It is filled only in the constructor and is
     * afterwards only read by getIconLinkGoogleEarth.
     */
    private HashMap<String, String> iconsList = new HashMap<>();

    /**
     * Private, so getInstance is the only way to obtain an object. Each put adds one key. Putting
     * a key a second time replaces its value, so order matters only for repeated keys; the three
     * repeats here (campground, guidepost, onegreen) each carry the same URL both times.
     */
    private GoogleEarthIconsGenerator(){
		// Synonyms share an image: airport and plane, or fast_food and fastfood, resolve to the
		// identical URL. Adding another spelling for an existing feature means one more put with
		// the same value copied.
		iconsList.put("airport","http://maps.google.com/mapfiles/kml/shapes/airports.png");
		iconsList.put("plane","http://maps.google.com/mapfiles/kml/shapes/airports.png");
		iconsList.put("bar","http://maps.google.com/mapfiles/kml/shapes/bars.png");
		iconsList.put("grtrans","http://maps.google.com/mapfiles/kml/shapes/subway.png");
		iconsList.put("camera","http://maps.google.com/mapfiles/kml/shapes/camera.png");
		// campground is put again further down with the same URL, so the second put leaves a
		// single campground entry holding this address.
		iconsList.put("campground","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("danger_area","http://maps.google.com/mapfiles/kml/shapes/caution.png");
		iconsList.put("cafe","http://maps.google.com/mapfiles/kml/shapes/coffee.png");
		iconsList.put("restaurant","http://maps.google.com/mapfiles/kml/shapes/dining.png");
		iconsList.put("dining","http://maps.google.com/mapfiles/kml/shapes/dining.png");
		iconsList.put("fast_food","http://maps.google.com/mapfiles/kml/shapes/snack_bar.png");
		iconsList.put("fastfood","http://maps.google.com/mapfiles/kml/shapes/snack_bar.png");
		iconsList.put("parking","http://maps.google.com/mapfiles/kml/shapes/parking_lot.png");
		iconsList.put("parking_private","http://maps.google.com/mapfiles/kml/shapes/parking_lot.png");
		iconsList.put("car","http://maps.google.com/mapfiles/kml/shapes/cabs.png");
		iconsList.put("rv_park","http://maps.google.com/mapfiles/kml/shapes/truck.png");

        // Dotted keys such as this one match only when the caller passes exactly these characters,
        // including the dot and lowercase letters.
        iconsList.put("s.rstpq","http://maps.google.com/mapfiles/kml/shapes/rail.png");

        iconsList.put("s.fy","http://maps.google.com/mapfiles/kml/shapes/sailing.png");

        iconsList.put("heliport","http://maps.google.com/mapfiles/kml/shapes/heliport.png");

		iconsList.put("helipad","http://maps.google.com/mapfiles/kml/shapes/heliport.png");
		iconsList.put("info","http://maps.google.com/mapfiles/kml/shapes/info.png");
		// The literal name unknown returns the info-circle image, while a name missing from the
		// table returns the red pushpin default. The two cases therefore give different URLs.
		iconsList.put("unknown","http://maps.google.com/mapfiles/kml/shapes/info_circle.png");
		iconsList.put("flag","http://maps.google.com/mapfiles/kml/shapes/flag.png");
		iconsList.put("locale","http://maps.google.com/mapfiles/kml/shapes/flag.png");
		// The colour word belongs to the key but not to the result: flagred, flaggreen, flagblue,
		// flag and locale all return the same flag image.
		iconsList.put("flagred","http://maps.google.com/mapfiles/kml/shapes/flag.png");
		iconsList.put("flaggreen","http://maps.google.com/mapfiles/kml/shapes/flag.png");
		iconsList.put("flagblue","http://maps.google.com/mapfiles/kml/shapes/flag.png");
		iconsList.put("rapids","http://maps.google.com/mapfiles/kml/shapes/water.png");
		iconsList.put("sea","http://maps.google.com/mapfiles/kml/shapes/water.png");

		iconsList.put("winter_recreation","http://maps.google.com/mapfiles/kml/shapes/snowflake_simple.png");
		iconsList.put("harbor","http://maps.google.com/mapfiles/kml/shapes/marina.png");

		iconsList.put("s.btyd","http://maps.google.com/mapfiles/kml/shapes/marina.png");

		iconsList.put("marina","http://maps.google.com/mapfiles/kml/shapes/marina.png");
		iconsList.put("s.mar","http://maps.google.com/mapfiles/kml/shapes/marina.png");

		iconsList.put("fish","http://maps.google.com/mapfiles/kml/shapes/fishing.png");
		iconsList.put("fishing","http://maps.google.com/mapfiles/kml/shapes/fishing.png");
		// Keys may contain spaces and are matched character for character. For example, "fishing
		// hot spot facility " with a trailing space misses and falls back to the red pushpin.
		iconsList.put("fishing hot spot facility","http://maps.google.com/mapfiles/kml/shapes/fishing.png");
		iconsList.put("l.prt","http://maps.google.com/mapfiles/kml/shapes/ferry.png");

		iconsList.put("h.anch","http://maps.google.com/mapfiles/kml/shapes/ferry.png");

		iconsList.put("pool","http://maps.google.com/mapfiles/kml/shapes/swimming.png");
		iconsList.put("h.pool","http://maps.google.com/mapfiles/kml/shapes/swimming.png");
		iconsList.put("h.pooli","http://maps.google.com/mapfiles/kml/shapes/swimming.png");

        iconsList.put("swimming_outdoor","http://maps.google.com/mapfiles/kml/shapes/swimming.png");

        iconsList.put("ski","http://maps.google.com/mapfiles/kml/shapes/ski.png");
		iconsList.put("ski resort","http://maps.google.com/mapfiles/kml/shapes/ski.png");
		iconsList.put("skiing area","http://maps.google.com/mapfiles/kml/shapes/ski.png");

        iconsList.put("ice_skate","http://maps.google.com/mapfiles/kml/shapes/ski.png");

        iconsList.put("forest","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("v.frst","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("l.prk","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("park","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("woods","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("v.och","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("v.tree","http://maps.google.com/mapfiles/kml/shapes/parks.png");
		iconsList.put("fire_origin","http://maps.google.com/mapfiles/kml/shapes/campfire.png");
		iconsList.put("fire_spread_prediction","http://maps.google.com/mapfiles/kml/shapes/campfire.png");
		iconsList.put("firebrigade","http://maps.google.com/mapfiles/kml/shapes/firedept.png");
		iconsList.put("picnic","http://maps.google.com/mapfiles/kml/shapes/picnic.png");
		iconsList.put("picnic_site","http://maps.google.com/mapfiles/kml/shapes/picnic.png");
		iconsList.put("picnic area","http://maps.google.com/mapfiles/kml/shapes/picnic.png");
		// camp_site, camp_site_lz, camp, campground and the dotted s.cmp keys below all give
		// campground.png, so choosing among these names never changes the icon.
		iconsList.put("camp_site","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("camp_site_lz","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("camp","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("campground","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmp","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmpl","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmpla","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmpmn","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmpo","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmpq","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("s.cmprf","http://maps.google.com/mapfiles/kml/shapes/campground.png");
		iconsList.put("wilderness_hut","http://maps.google.com/mapfiles/kml/shapes/ranger_station.png");
		iconsList.put("wilderness_hut_private","http://maps.google.com/mapfiles/kml/shapes/ranger_station.png");
		iconsList.put("restroom","http://maps.google.com/mapfiles/kml/shapes/toilets.png");
		iconsList.put("toilets","http://maps.google.com/mapfiles/kml/shapes/toilets.png");
		iconsList.put("climbing","http://maps.google.com/mapfiles/kml/shapes/hiker.png");
		iconsList.put("trailhead","http://maps.google.com/mapfiles/kml/shapes/trail.png");
		iconsList.put("r.trl","http://maps.google.com/mapfiles/kml/shapes/trail.png");
		iconsList.put("bicycle","http://maps.google.com/mapfiles/kml/shapes/cycling.png");
		iconsList.put("bicycle_rent","http://maps.google.com/mapfiles/kml/shapes/cycling.png");
		iconsList.put("bicycle_shop","http://maps.google.com/mapfiles/kml/shapes/cycling.png");
		iconsList.put("cycle","http://maps.google.com/mapfiles/kml/shapes/cycling.png");
		iconsList.put("ohv","http://maps.google.com/mapfiles/kml/shapes/motorcycling.png");
		iconsList.put("horse_staging_area","http://maps.google.com/mapfiles/kml/shapes/horsebackriding.png");

		iconsList.put("caravan_site","http://maps.google.com/mapfiles/kml/shapes/tram.png");

		iconsList.put("rv_dump","http://maps.google.com/mapfiles/kml/shapes/tram.png");

		iconsList.put("sports_shop","http://maps.google.com/mapfiles/kml/shapes/play.png");
		iconsList.put("sports","http://maps.google.com/mapfiles/kml/shapes/play.png");
		iconsList.put("s.athf","http://maps.google.com/mapfiles/kml/shapes/play.png");

		iconsList.put("soccer","http://maps.google.com/mapfiles/kml/shapes/play.png");

		iconsList.put("ball park","http://maps.google.com/mapfiles/kml/shapes/play.png");

		iconsList.put("golf","http://maps.google.com/mapfiles/kml/shapes/golf.png");
		// deptstore, department store, shop and shopping give shopping.png. supermarket,
		// marketplace, s.mall, s.mkt and s.ret give grocery.png, and convenience, cons and
		// convenience store give convenience.png.
		iconsList.put("deptstore","http://maps.google.com/mapfiles/kml/shapes/shopping.png");
		iconsList.put("department store","http://maps.google.com/mapfiles/kml/shapes/shopping.png");

		iconsList.put("supermarket","http://maps.google.com/mapfiles/kml/shapes/grocery.png");
		iconsList.put("convenience","http://maps.google.com/mapfiles/kml/shapes/convenience.png");
		iconsList.put("cons","http://maps.google.com/mapfiles/kml/shapes/convenience.png");
		iconsList.put("convenience store","http://maps.google.com/mapfiles/kml/shapes/convenience.png");


        iconsList.put("marketplace","http://maps.google.com/mapfiles/kml/shapes/grocery.png");

		iconsList.put("s.mall","http://maps.google.com/mapfiles/kml/shapes/grocery.png");
		iconsList.put("s.mkt","http://maps.google.com/mapfiles/kml/shapes/grocery.png");
		iconsList.put("s.ret","http://maps.google.com/mapfiles/kml/shapes/grocery.png");
		iconsList.put("shopping","http://maps.google.com/mapfiles/kml/shapes/shopping.png");
		iconsList.put("shop","http://maps.google.com/mapfiles/kml/shapes/shopping.png");

		iconsList.put("cinema","http://maps.google.com/mapfiles/kml/shapes/movies.png");
		// cinema and movie theater do not share an image: cinema gives movies.png, while movie
		// theater and theater give arts.png.
		iconsList.put("movie theater","http://maps.google.com/mapfiles/kml/shapes/arts.png");
		iconsList.put("theater","http://maps.google.com/mapfiles/kml/shapes/arts.png");
		iconsList.put("house","http://maps.google.com/mapfiles/kml/shapes/homegardenbusiness.png");
		iconsList.put("residence","http://maps.google.com/mapfiles/kml/shapes/homegardenbusiness.png");

		iconsList.put("l.devh","http://maps.google.com/mapfiles/kml/shapes/homegardenbusiness.png");

		iconsList.put("car_shop","http://maps.google.com/mapfiles/kml/shapes/mechanic.png");
		iconsList.put("carrepair","http://maps.google.com/mapfiles/kml/shapes/mechanic.png");
		iconsList.put("fuel","http://maps.google.com/mapfiles/kml/shapes/gas_stations.png");
		iconsList.put("gas station","http://maps.google.com/mapfiles/kml/shapes/gas_stations.png");

		iconsList.put("s.dpof","http://maps.google.com/mapfiles/kml/shapes/gas_stations.png");

		iconsList.put("gas","http://maps.google.com/mapfiles/kml/shapes/gas_stations.png");

		// guidepost is put twice in a row with the same value, and the map ends up with one
		// guidepost entry pointing at this image.
		iconsList.put("guidepost","http://maps.google.com/mapfiles/kml/shapes/realestate.png");
        iconsList.put("guidepost","http://maps.google.com/mapfiles/kml/shapes/realestate.png");

		iconsList.put("atm","http://maps.google.com/mapfiles/kml/shapes/dollar.png");
		iconsList.put("s.bank","http://maps.google.com/mapfiles/kml/shapes/dollar.png");
		iconsList.put("bank","http://maps.google.com/mapfiles/kml/shapes/dollar.png");

		iconsList.put("hospital","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		iconsList.put("s.hsp","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		iconsList.put("s.hspc","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		iconsList.put("s.hspd","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		iconsList.put("s.hspl","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		iconsList.put("medical facility","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");
		// pharmacy shares hospitals.png with hospital, medical facility and the s.hsp keys, so
		// these names look the same on the map.
		iconsList.put("pharmacy","http://maps.google.com/mapfiles/kml/shapes/hospitals.png");

		iconsList.put("lodge","http://maps.google.com/mapfiles/kml/shapes/lodging.png");
		iconsList.put("lodging","http://maps.google.com/mapfiles/kml/shapes/lodging.png");
		iconsList.put("hostel","http://maps.google.com/mapfiles/kml/shapes/lodging.png");
		iconsList.put("hotel","http://maps.google.com/mapfiles/kml/shapes/lodging.png");


        iconsList.put("emergency_phone","http://maps.google.com/mapfiles/kml/shapes/phone.png");
		iconsList.put("telephone","http://maps.google.com/mapfiles/kml/shapes/phone.png");
		iconsList.put("emergency_access_point","http://maps.google.com/mapfiles/kml/shapes/phone.png");

		// hazard and danger_area both give caution.png.
		iconsList.put("hazard","http://maps.google.com/mapfiles/kml/shapes/caution.png");

		iconsList.put("s.po","http://maps.google.com/mapfiles/kml/shapes/post_office.png");
		iconsList.put("postbox","http://maps.google.com/mapfiles/kml/shapes/post_office.png");
		iconsList.put("postoffice","http://maps.google.com/mapfiles/kml/shapes/post_office.png");
		iconsList.put("letterbox","http://maps.google.com/mapfiles/kml/shapes/post_office.png");
		iconsList.put("police","http://maps.google.com/mapfiles/kml/shapes/police.png");
		iconsList.put("police station","http://maps.google.com/mapfiles/kml/shapes/police.png");

		// Keys built as a word, a comma, one space and a qualifier must arrive in exactly that
		// shape. contact, ranger matches, but contact,ranger without the space, or ranger alone,
		// returns the red pushpin default.
		iconsList.put("contact, ranger","http://maps.google.com/mapfiles/kml/shapes/police.png");

		// The volcano and volcano_small keys carry the same comma-and-space qualifier, and both
		// give volcano.png.
		iconsList.put("volcano, ranger","http://maps.google.com/mapfiles/kml/shapes/volcano.png");
		iconsList.put("volcano_small, ranger","http://maps.google.com/mapfiles/kml/shapes/volcano.png");

        // Colour does not reach the URL for numbered paddle markers. For example, onered, onegreen
        // and number 1, red all resolve to paddle/1.png, and the three nzero keys below all share
        // this one image.
        iconsList.put("nzeroblue","http://maps.google.com/mapfiles/kml/paddle/O.png");
		iconsList.put("nzerogreen","http://maps.google.com/mapfiles/kml/paddle/O.png");
		iconsList.put("nzerored","http://maps.google.com/mapfiles/kml/paddle/O.png");
		iconsList.put("onegreen","http://maps.google.com/mapfiles/kml/paddle/1.png");
		iconsList.put("onered","http://maps.google.com/mapfiles/kml/paddle/1.png");
		// onegreen repeats the key two lines above with the same URL, so one entry remains.
		iconsList.put("onegreen","http://maps.google.com/mapfiles/kml/paddle/1.png");

        // Long-form keys follow the pattern number N, colour with a single space after the comma.
        // N runs only from 1 to 9 here, so number 10, red or number 0, red misses and gets the
        // default.
        iconsList.put("number 1, green","http://maps.google.com/mapfiles/kml/paddle/1.png");
        iconsList.put("number 1, red","http://maps.google.com/mapfiles/kml/paddle/1.png");
        iconsList.put("number 1, blue","http://maps.google.com/mapfiles/kml/paddle/1.png");

        iconsList.put("twored","http://maps.google.com/mapfiles/kml/paddle/2.png");
        iconsList.put("number 2, green","http://maps.google.com/mapfiles/kml/paddle/2.png");
        iconsList.put("number 2, red","http://maps.google.com/mapfiles/kml/paddle/2.png");
        iconsList.put("number 2, blue","http://maps.google.com/mapfiles/kml/paddle/2.png");
        iconsList.put("twoblue","http://maps.google.com/mapfiles/kml/paddle/2.png");
        iconsList.put("twogreen","http://maps.google.com/mapfiles/kml/paddle/2.png");

		iconsList.put("threeblue","http://maps.google.com/mapfiles/kml/paddle/3.png");
		iconsList.put("threered","http://maps.google.com/mapfiles/kml/paddle/3.png");
		iconsList.put("threegreen","http://maps.google.com/mapfiles/kml/paddle/3.png");
        iconsList.put("number 3, green","http://maps.google.com/mapfiles/kml/paddle/3.png");
        iconsList.put("number 3, blue","http://maps.google.com/mapfiles/kml/paddle/3.png");
        iconsList.put("number 3, red","http://maps.google.com/mapfiles/kml/paddle/3.png");

        iconsList.put("number 4, green","http://maps.google.com/mapfiles/kml/paddle/4.png");
        iconsList.put("number 4, red","http://maps.google.com/mapfiles/kml/paddle/4.png");
        iconsList.put("number 4, blue","http://maps.google.com/mapfiles/kml/paddle/4.png");
        iconsList.put("fourgreen","http://maps.google.com/mapfiles/kml/paddle/4.png");
		iconsList.put("fourred","http://maps.google.com/mapfiles/kml/paddle/4.png");
		iconsList.put("fourblue","http://maps.google.com/mapfiles/kml/paddle/4.png");
		iconsList.put("fiveblue","http://maps.google.com/mapfiles/kml/paddle/5.png");
		iconsList.put("fivegreen","http://maps.google.com/mapfiles/kml/paddle/5.png");
		iconsList.put("fivered","http://maps.google.com/mapfiles/kml/paddle/5.png");
        iconsList.put("number 5, green","http://maps.google.com/mapfiles/kml/paddle/5.png");
        iconsList.put("number 5, red","http://maps.google.com/mapfiles/kml/paddle/5.png");
        iconsList.put("number 5, blue","http://maps.google.com/mapfiles/kml/paddle/5.png");
		iconsList.put("sixgreen","http://maps.google.com/mapfiles/kml/paddle/6.png");
		iconsList.put("sixblue","http://maps.google.com/mapfiles/kml/paddle/6.png");
		iconsList.put("sixred","http://maps.google.com/mapfiles/kml/paddle/6.png");
        iconsList.put("number 6, green","http://maps.google.com/mapfiles/kml/paddle/6.png");
        iconsList.put("number 6, blue","http://maps.google.com/mapfiles/kml/paddle/6.png");
        iconsList.put("number 6, red","http://maps.google.com/mapfiles/kml/paddle/6.png");
		iconsList.put("sevengreen","http://maps.google.com/mapfiles/kml/paddle/7.png");
		iconsList.put("sevenred","http://maps.google.com/mapfiles/kml/paddle/7.png");
		iconsList.put("sevenblue","http://maps.google.com/mapfiles/kml/paddle/7.png");
        iconsList.put("number 7, green","http://maps.google.com/mapfiles/kml/paddle/7.png");
        iconsList.put("number 7, blue","http://maps.google.com/mapfiles/kml/paddle/7.png");
        iconsList.put("number 7, red","http://maps.google.com/mapfiles/kml/paddle/7.png");
		iconsList.put("eightgreen","http://maps.google.com/mapfiles/kml/paddle/8.png");
		iconsList.put("eightred","http://maps.google.com/mapfiles/kml/paddle/8.png");
		iconsList.put("eightblue","http://maps.google.com/mapfiles/kml/paddle/8.png");
        iconsList.put("number 8, green","http://maps.google.com/mapfiles/kml/paddle/8.png");
        iconsList.put("number 8, red","http://maps.google.com/mapfiles/kml/paddle/8.png");
        iconsList.put("number 8, blue","http://maps.google.com/mapfiles/kml/paddle/8.png");
		iconsList.put("ninegreen","http://maps.google.com/mapfiles/kml/paddle/9.png");
		iconsList.put("nineblue","http://maps.google.com/mapfiles/kml/paddle/9.png");
		iconsList.put("ninered","http://maps.google.com/mapfiles/kml/paddle/9.png");
        iconsList.put("number 9, green","http://maps.google.com/mapfiles/kml/paddle/9.png");
        iconsList.put("number 9, red","http://maps.google.com/mapfiles/kml/paddle/9.png");
        iconsList.put("number 9, blue","http://maps.google.com/mapfiles/kml/paddle/9.png");
        // gps is the only key mapped to red-circle.png.
        iconsList.put("gps","http://maps.google.com/mapfiles/kml/paddle/red-circle.png");

        // red_pin, pin, red and pinred all give the red pushpin. That is also the string returned
        // for any unmatched name, so a caller cannot tell a miss from a red pin request by the URL
        // alone.
        iconsList.put("red_pin", "http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png");
        iconsList.put("blue_pin", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png");
        iconsList.put("green_pin", "http://maps.google.com/mapfiles/kml/pushpin/grn-pushpin.png");

        // Pin keys come in three spellings per colour (green_pin, pin, green and pingreen). Each
        // spelling of a colour gives that colour's pushpin image.
        iconsList.put("pin, green", "http://maps.google.com/mapfiles/kml/pushpin/grn-pushpin.png");
        iconsList.put("pin, blue", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png");
        iconsList.put("pin, red", "http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png");

		iconsList.put("pinred","http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png");
		iconsList.put("pingreen","http://maps.google.com/mapfiles/kml/pushpin/grn-pushpin.png");
		iconsList.put("pinblue","http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png");
		iconsList.put("hunting","http://maps.google.com/mapfiles/kml/shapes/cross-hairs.png");
		iconsList.put("restricted","http://maps.google.com/mapfiles/kml/shapes/forbidden.png");
		iconsList.put("s.trig","http://maps.google.com/mapfiles/kml/shapes/triangle.png");

        // There is no triangle_red key, but triangle, red exists. Every triangle key, whatever its
        // colour word, returns the same triangle.png as s.trig.
        iconsList.put("triangle_blue", "http://maps.google.com/mapfiles/kml/shapes/triangle.png");
        iconsList.put("triangle_green", "http://maps.google.com/mapfiles/kml/shapes/triangle.png");

        iconsList.put("triangle, blue", "http://maps.google.com/mapfiles/kml/shapes/triangle.png");
        iconsList.put("triangle, green", "http://maps.google.com/mapfiles/kml/shapes/triangle.png");
        iconsList.put("triangle, red", "http://maps.google.com/mapfiles/kml/shapes/triangle.png");
        // shooting and hunting use different images: target.png here and cross-hairs.png for
        // hunting.
        iconsList.put("shooting","http://maps.google.com/mapfiles/kml/shapes/target.png");
    }

    /**
     * Creates the object on the first call and returns that same object on every later call, so
     * the constructor's puts run once rather than on each lookup.
     */
    public static GoogleEarthIconsGenerator getInstance(){
        // INSTANCE is null only before the first call. After that this branch is skipped and no
        // second table is built.
        if(INSTANCE == null)
            INSTANCE = new GoogleEarthIconsGenerator();
        return INSTANCE;
    }

    /**
     * Returns the icon URL for iconName and never returns null. Lookup is an exact HashMap match,
     * so Campground misses where campground hits. A null iconName is allowed by HashMap, and since
     * no null key is ever put, it also returns the default.
     */
    public String getIconLinkGoogleEarth(String iconName){
        String finalIcon = iconsList.get(iconName);
        // A null here can only mean the name is absent, because every value put into the table is
        // a non-null string literal.
        if(finalIcon == null) {
            // Default for unknown names, equal to the red_pin value. For example,
            // getIconLinkGoogleEarth("tent") finds no tent key and returns this red pushpin
            // address.
            return "http://maps.google.com/mapfiles/kml/pushpin/red-pushpin.png";
        } else
            return finalIcon;
    }
}

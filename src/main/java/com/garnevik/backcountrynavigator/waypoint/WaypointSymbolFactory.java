/*
 * Builds and serves a lookup from waypoint symbol names to icon file names. The lookup is filled
 * lazily from SVG assets whose names start with "s_", then from the custom icons reported by
 * CustomIconsHelper, then from a fixed table of alias names. Each public getter runs loadSymbols
 * first if the loaded flag is still false, so the constructor is the only setup callers need.
 * getSymbol resolves one name, getSymbolsAvailable returns every key, and getSymbolList builds a
 * picker list of recently used symbols from the default shared preferences followed by all symbols
 * sorted by file name. The map and the key array are shared state written only by loadSymbols.
 */
package com.garnevik.backcountrynavigator.waypoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnevik.backcountrynavigator.utils.CustomIconsHelper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one application Context and one symbol map per instance, so each instance loads its own
 * copy of the asset listing and custom icons the first time any getter needs them.
 */
public class WaypointSymbolFactory {
    private final static String LOG_TAG = WaypointSymbolFactory.class.getSimpleName();
    /**
     * Maps a symbol key to the file name that draws it, either an asset name such as "s_lake.svg"
     * or a custom icon name prefixed with "cu_". ConcurrentHashMap rejects null keys and values,
     * so every stored value is a non-null file name, which the comparator and getSymbol rely on.
     */
    final ConcurrentHashMap<String, String> mapSymbols = new ConcurrentHashMap<>();
    /**
     * Set to true only at the end of loadSymbols; every public getter checks it first, so the map
     * is built on first use and reused afterwards.
     */
    boolean loaded = false;
    /**
     * Snapshot of the map's keys taken at the end of loadSymbols; it stays null until the first
     * load and does not follow later changes to mapSymbols.
     */
    String[] msymbolsAvailable;
    private Context mContext;
    /**
     * Alias table of {display name, target key} pairs. During loading, each first column is
     * lowercased and mapped to whatever file the second column already resolves to, so a row only
     * takes effect if an asset or custom icon with that exact key exists. Several names may share
     * one target, and a repeated row is harmless because it puts the same value again. Rows with
     * an empty target only apply if an empty key was loaded.
     */
    final String[][] waypointmapping = new String[][]
            {
                    {"Airport", "airport"},
                    {"Amusement Park", "amusement"},
                    {"Anchor", "port"},
                    {"Anchor Prohibited", "ancprohib"},
                    {"Animal Tracks", "animal tracks"},
                    {"ATV", "atv"},
                    {"Bait and Tackle", "bait and tackle"},
                    {"Ball Park", "sports"},
                    {"Bank", "bank"},
                    {"Bar", "bar"},
                    {"Beach", "beach"},
                    {"Beacon", "beacon"},
                    {"Bell", "bell"},
                    {"Big Game", "deer"},
                    {"Bike Trail", "cycle"},
                    {"Blind", "blind"},
                    {"Block, Blue", "blockblue"},
                    {"Block, Green", "blockgreen"},
                    {"Block, Red", "blockred"},
                    {"Blood Trail", "blood"},
                    {"Boat Ramp", "boatramp"},
                    {"Bowling", "bowling"},
                    {"Bridge", "bridge"},
                    {"Building", "building"},
                    {"Buoy, White", "whitebuoy"},
                    {"Campground", "campground"},
                    {"Car", "car"},
                    {"Car Rental", "carrental"},
                    {"Car Repair", "carrepair"},
                    {"Cemetery", "cemetery"},
                    {"Church", "church"},
                    {"Circle with X", "circlex"},
                    {"Circle, Blue", "circleblue"},
                    {"Circle, Green", "circlegreen"},
                    {"Circle, Red", "circlered"},
                    {"City (Capitol)", "capitol"},
                    {"City (Large)", "citylarge"},
                    {"City (Medium)", "citymedium"},
                    {"City (Small)", "citysmall"},
                    {"City Hall", "civil"},
                    {"Civil", "civil"},
                    {"Coast Guard", "coastguard"},
                    {"Contact, Afro", "afro"},
                    {"Contact, Alien", "alien"},
                    {"Contact, Ball Cap", "ballcap"},
                    {"Contact, Big Ears", "bigears"},
                    {"Contact, Biker", "biker"},
                    {"Contact, Blonde", "blonde"},
                    {"Contact, Bug", "bug"},
                    {"Contact, Cat", "cat"},
                    {"Contact, Clown", "clown"},
                    {"Contact, Dog", "dog"},
                    {"Contact, Dreadlocks", "dreads"},
                    {"Contact, Female1", "female1"},
                    {"Contact, Female2", "female2"},
                    {"Contact, Female3", "female3"},
                    {"Contact, Glasses", "glass"},
                    {"Contact, Goatee", "goatee"},
                    {"Contact, Kung-Fu", "kungfu"},
                    {"Contact, Panda", "fur"},
                    {"Contact, Pig", "pig"},
                    {"Contact, Pirate", "pirate"},
                    {"Contact, Ranger", "ranger"},
                    {"Contact, Smiley", "smiley"},
                    {"Contact, Spike", "spike"},
                    {"Contact, Sumo", "sumo"},
                    {"Controlled Area", "conarea"},
                    {"Convenience Store", "convenience"},
                    {"Cover", "cover"},
                    {"Covey", "covey"},
                    {"Crossing", "crossing"},
                    {"Custom 0", ""},  //0-7
                    {"Custom 1", ""},
                    {"Custom 2", ""},
                    {"Custom 3", ""},
                    {"Custom 4", ""},
                    {"Custom 5", ""},
                    {"Custom 6", ""},
                    {"Custom 7", ""},
                    {"Dam", "dam"},
                    {"Danger Area", "caution"},
                    {"Department Store", "deptstore"},
                    {"Diamond, Blue", "diamondblue"},
                    {"Diamond, Green", "diamondgreen"},
                    {"Diamond, Red", "diamondred"},
                    {"Diver Down Flag 1", "dflag1"},
                    {"Diver Down Flag 2", "dflag2"},
                    {"Dock", "dock"},
                    {"Dot, White", "dotwhite"},
                    {"Drinking Water", "drinking_water"},
                    {"Dropoff", "cliff"},
                    {"Exit", "exit"},
                    {"Fast Food", "fast_food"},
                    {"Fishing Area", "fish"},
                    {"Fishing Hot Spot Facility", "fishing"},
                    {"Fitness Center", "fitness"},
                    {"Flag", "flag"},
                    {"Flag, Blue", "flagblue"},
                    {"Flag, Green", "flaggreen"},
                    {"Flag, Red", "flagred"},
                    {"Food Source", "food"},
                    {"Forest", "forest"},
                    {"Furbearer", "fur"},
                    {"Gas Station", "fuel"},
                    {"Geocache Found", "geocache_found"},
                    {"Geocache", "geocache"},
                    {"Ghost Town", "ghost"},
                    {"Glider Area", "glider"},
                    {"Golf Course", "golf"},
                    {"Ground Transportation", "grtrans"},
                    {"Heliport", "heliport"},
                    {"Horn", "cape"},
                    {"Hunting Area", "hunting"},
                    {"Ice Skating", "ice_skate"},
                    {"Information", "info"},
                    {"Letter A, Blue", "ablue"},
                    {"Letter A, Green", "agreen"},
                    {"Letter A, Red", "ared"},
                    {"Letter B, Blue", "bblue"},
                    {"Letter B, Green", "bgreen"},
                    {"Letter B, Red", "bred"},
                    {"Letter C, Blue", "cblue"},
                    {"Letter C, Green", "cgreen"},
                    {"Letter C, Red", "cred"},
                    {"Letter D, Blue", "dblue"},
                    {"Letter D, Green", "dgreen"},
                    {"Letter D, Red", "dred"},
                    {"Letterbox Cache", "ltrcache"},
                    {"Levee", "levee"},
                    {"Library", "library"},
                    {"Light", "light"},
                    {"Live Theater", "theatre"},
                    {"Lodge", "lodge"},
                    {"Lodging", "lodge"},
                    {"Man Overboard", "overbrd"},
                    {"Marina", "marina"},
                    {"Medical Facility", "hospital"},
                    {"Mile Marker", "milemarker"},
                    {"Military", "military"},
                    {"Mine", "mine"},
                    {"Movie Theater", "theatre"},
                    {"Multi-Cache", "multicache"},
                    {"Museum", "museum"},
                    {"Navaid, Amber", "navamber"},
                    {"Navaid, Black", "navblack"},
                    {"Navaid, Blue", "navblue"},
                    {"Navaid, Green", "navgreen"},
                    {"Navaid, Green/Red", "navgr"},
                    {"Navaid, Green/White", "navgw"},
                    {"Navaid, Orange", "navorange"},
                    {"Navaid, Red", "navred"},
                    {"Navaid, Red/Green", "navrg"},
                    {"Navaid, Violet", "navviolet"},
                    {"Navaid, White", "navwhite"},
                    {"Navaid, White/Green", "navwg"},
                    {"Navaid, White/Red", "navwr"},
                    {"Navaid, Red/White", "navrw"},
                    {"Number 0, Blue", "nzeroblue"},
                    {"Number 0, Green", "nzerogreen"},
                    {"Number 0, Red", "nzerored"},
                    {"Number 1, Blue", "oneblue"},
                    {"Number 1, Green", "onegreen"},
                    {"Number 1, Red", "onered"},
                    {"Number 2, Blue", "twoblue"},
                    {"Number 2, Green", "twogreen"},
                    {"Number 2, Red", "twored"},
                    {"Number 3, Blue", "threeblue"},
                    {"Number 3, Green", "threegreen"},
                    {"Number 3, Red", "threered"},
                    {"Number 4, Blue", "fourblue"},
                    {"Number 4, Green", "fourgreen"},
                    {"Number 4, Red", "fourred"},
                    {"Number 5, Blue", "fiveblue"},
                    {"Number 5, Green", "fivegreen"},
                    {"Number 5, Red", "fivered"},
                    {"Number 6, Blue", "sixblue"},
                    {"Number 6, Green", "sixgreen"},
                    {"Number 6, Red", "sixred"},
                    {"Number 7, Blue", "sevenblue"},
                    {"Number 7, Green", "sevengreen"},
                    {"Number 7, Red", "sevenred"},
                    {"Number 8, Blue", "eightblue"},
                    {"Number 8, Green", "eightgreen"},
                    {"Number 8, Red", "eightred"},
                    {"Number 9, Blue", "nineblue"},
                    {"Number 9, Green", "ninegreen"},
                    {"Number 9, Red", "ninered"},
                    {"Oil Field", "oil_field"},
                    {"Oval, Blue", "ovalblue"},
                    {"Oval, Green", "ovalgreen"},
                    {"Oval, Red", "ovalred"},
                    {"Parachute Area", "parachute area"},
                    {"Park", "park"},
                    {"Parking Area", "parking"},
                    {"Pharmacy", "pharmacy"},
                    {"Picnic Area", "picnic"},
                    {"Pin, Blue", "pinblue"},
                    {"Pin, Green", "pingreen"},
                    {"Pin, Red", "pinred"},
                    {"Pizza", "pizza"},
                    {"Police Station", "police"},
                    {"Post Office", "po"},
                    {"Private Field", "private"},
                    {"Puzzle Cache", "puzzle"},
                    {"Radio Beacon", "radio beacon"},
                    {"Rectangle, Blue", "rectangleblue"},
                    {"Rectangle, Green", "rectanglegreen"},
                    {"Rectangle, Red", "rectanglered"},
                    {"Reef", "reef"},
                    {"Residence", "house"},
                    {"Restaurant", "restaurant"},
                    {"Restricted Area", "restricted"},
                    {"Restroom", "rest_room"},
                    {"RV Park", "rv"},
                    {"Scales", "scales"},
                    {"School", "school"},
                    {"Seaplane Base", "seaplane base"},
                    {"Scenic Area", "scenic area"},
                    {"Shipwreck", "wreck"},
                    {"Shopping Center", "shop"},
                    {"Short Tower", "tower"},
                    {"Shower", "shower"},
                    {"Ski Resort", "ski"},
                    {"Skiing Area", "ski"},
                    {"Skull and Crossbones", "skull"},
                    {"Small Game", "sgame"},
                    {"Soft Field", "softfld"},
                    {"Square, Blue", "squareblue"},
                    {"Square, Green", "squaregreen"},
                    {"Square, Red", "squarered"},
                    {"Stadium", "stadium"},
                    {"Stump", "stump"},
                    {"Summit", "summit"},
                    {"Swimming Area", "pool"},
                    {"Tall Tower", "tower"},
                    {"Telephone", "phone"},
                    {"Toll Booth", "pay_station"},
                    {"TracBack Point", "trackback"},
                    {"Trail Head", "trailhead"},
                    {"Tree Stand", "tstand"},
                    {"Tree Stand", "tstand"},
                    {"Treed Quarry", "treed"},
                    {"Triangle, Blue", "triangleblue"},
                    {"Triangle, Green", "trianglegreen"},
                    {"Triangle, Red", "trianglered"},
                    {"Truck", "truck"},
                    {"Truck Stop", "truckstop2"},
                    {"Tunnel", "tunnel"},
                    {"Ultralight Area", "ultra"},
                    {"Upland Game", "upland"},
                    {"Water Hydrant", "hydrant"},
                    {"Water Source", "water"},
                    {"Waterfowl", "duck"},
                    {"Waypoint", "waypoint"},
                    {"Weed Bed", "weed"},
                    {"Winery", "winery"},
                    {"Wrecker", "wrecker"},
                    {"Zoo", "zoo"},
                    {"Mushroom", "mushroom"},
                    {"Plant", "plant"},
                    {"A.ADM1", "rectangle_blue"},
                    {"A.ADM2", "rectangle_blue"},
                    {"A.ADM3", "rectangle_blue"},
                    {"H.AIRS", "airport"},
                    {"H.ANCH", "port"},
                    {"H.BAY", "bay"},
                    {"H.BAYS", "bay"},
                    {"H.BOG", "swamp"},
                    {"H.CAPG", "glacier"},
                    {"H.CHN", "channel"},
                    {"H.CHNL", "channel"},
                    {"H.CHNM", "channel"},
                    {"H.CHNN", "channel"},
                    {"H.CNL", "canal"},
                    {"H.COVE", "bay"},
                    {"H.DTCHI", "canal"},
                    {"H.FLLS", "falls"},
                    {"H.FLLSX", "falls"},
                    {"H.GLCR", "glacier"},
                    {"H.GYSR", "geyser"},
                    {"H.HBR", "harbor"},
                    {"H.HBRX", "harbor"},
                    {"H.LK", "lake"},
                    {"H.LKC", "crater"},
                    {"H.LKI", "lake"},
                    {"H.LKN", "lake"},
                    {"H.LKNI", "lake"},
                    {"H.LKO", "lake"},
                    {"H.LKOI", "lake"},
                    {"H.LKS", "lake"},
                    {"H.LKSB", "lake"},
                    {"H.LKSC", "lake"},
                    {"H.LKSI", "lake"},
                    {"H.LKSN", "lake"},
                    {"H.LKSNI", "lake"},
                    {"H.LKX", "lake"},
                    {"H.MRSH", "swamp"},
                    {"H.MRSHN", "swamp"},
                    {"H.OCN", "sea"},
                    {"H.PND", "lake"},
                    {"H.PNDI", "lake"},
                    {"H.PNDN", "lake"},
                    {"H.PNDNI", "lake"},
                    {"H.PNDS", "lake"},
                    {"H.PNDSF", "lake"},
                    {"H.PNDSI", "lake"},
                    {"H.PNDSN", "lake"},
                    {"H.POOL", "pool"},
                    {"H.POOLI", "pool"},
                    {"H.STM", "stream"},
                    {"H.STMA", "stream"},
                    {"H.STMB", "stream"},
                    {"H.STMC", "stream"},
                    {"H.STMD", "stream"},
                    {"H.STMH", "stream"},
                    {"H.STMI", "stream"},
                    {"H.STMIX", "stream"},
                    {"H.STMM", "stream"},
                    {"H.STMQ", "stream"},
                    {"H.STMS", "stream"},
                    {"H.STMSB", "stream"},
                    {"H.STMX", "stream"},
                    {"H.SWMP", "swamp"},
                    {"H.SYSI", "canal"},
                    {"H.TNLC", "tunnel"},
                    {"H.WAD", "valley"},
                    {"H.WLL", "well"},
                    {"H.WLLQ", "well"},
                    {"H.WLLS", "well"},
                    {"H.WTLD", "well"},
                    {"H.WTLDI", "swamp"},
                    {"H.WTRC", "channel"},
                    {"H.WTRH", "water"},
                    {"L.AMUS", "amusement"},
                    {"L.AREA", "area"},
                    {"L.BSND", "basin"},
                    {"L.DEVH", "house"},
                    {"L.MILB", "military"},
                    {"L.MNA", "mine"},
                    {"L.MVA", "military"},
                    {"L.OAS", "water"},
                    {"L.PEAT", "swamp"},
                    {"L.PRK", "park"},
                    {"L.PRT", "port"},
                    {"L.QCKS", "beach"},
                    {"L.RES", "reserve"},
                    {"L.RESA", "reserve"},
                    {"L.RESF", "reserve"},
                    {"L.RESH", "reserve"},
                    {"L.RESN", "reserve"},
                    {"L.RESP", "reserve"},
                    {"L.RESV", "reserve"},
                    {"L.RESW", "reserve"},
                    {"P.PPL", "ppl"},
                    {"P.PPLA", "ppl"},
                    {"P.PPLA2", "ppl"},
                    {"P.PPLA3", "ppl"},
                    {"P.PPLA4", "ppl"},
                    {"P.PPLC", "ppl"},
                    {"P.PPLF", "ppl"},
                    {"P.PPLG", "ppl"},
                    {"P.PPLL", "ppl"},
                    {"P.PPLQ", "ppl"},
                    {"P.PPLR", "ppl"},
                    {"P.PPLS", "ppl"},
                    {"P.PPLW", "ppl"},
                    {"P.PPLX", "ppl"},
                    {"R.RR", "railway"},
                    {"R.RRQ", "railway"},
                    {"R.TNL", "tunnel"},
                    {"R.TNLN", "tunnel"},
                    {"R.TNLRD", "tunnel"},
                    {"R.TNLRR", "tunnel"},
                    {"R.TNLS", "tunnel"},
                    {"R.TRL", "trail"},
                    {"S.AIRB", "airport"},
                    {"S.AIRF", "airport"},
                    {"S.AIRH", "heliport"},
                    {"S.AIRP", "airport"},
                    {"S.AIRQ", "airport"},
                    {"S.AMTH", "stadium"},
                    {"S.ARCH", "arch"},
                    {"S.ATHF", "sports"},
                    {"S.ATM", "bank"},
                    {"S.BANK", "bank"},
                    {"S.BCN", "beacon"},
                    {"S.BDG", "bridge"},
                    {"S.BDGQ", "bridge"},
                    {"S.BLDG", "building"},
                    {"S.BLDO", "building"},
                    {"S.BRKS", "military"},
                    {"S.BTYD", "harbor"},
                    {"S.BUR", "cave"},
                    {"S.CARN", "pillar"},
                    {"S.CAVE", "cave"},
                    {"S.CH", "church"},
                    {"S.CMP", "camp"},
                    {"S.CMPL", "camp"},
                    {"S.CMPLA", "camp"},
                    {"S.CMPMN", "camp"},
                    {"S.CMPO", "camp"},
                    {"S.CMPQ", "camp"},
                    {"S.CMPRF", "camp"},
                    {"S.CMTY", "cemetery"},
                    {"S.COMC", "tower"},
                    {"S.CTRR", "church"},
                    {"S.CVNT", "church"},
                    {"S.DAM", "dam"},
                    {"S.DAMQ", "dam"},
                    {"S.DAMSB", "dam"},
                    {"S.DPOF", "fuel"},
                    {"S.FCL", "building"},
                    {"S.FNDY", "building"},
                    {"S.FY", "boat"},
                    {"S.GRVE", "pillar"},
                    {"S.HSE", "house"},
                    {"S.HSP", "hospital"},
                    {"S.HSPC", "hospital"},
                    {"S.HSPD", "hospital"},
                    {"S.HSPL", "hospital"},
                    {"S.INSM", "military"},
                    {"S.LDNG", "boatramp"},
                    {"S.LTHSE", "lighthouse"},
                    {"S.MALL", "shop"},
                    {"S.MAR", "marina"},
                    {"S.MFG", "factory"},
                    {"S.MFGB", "factory"},
                    {"S.MFGC", "factory"},
                    {"S.MFGCU", "factory"},
                    {"S.MFGLM", "factory"},
                    {"S.MFGM", "factory"},
                    {"S.MFGPH", "factory"},
                    {"S.MFGQ", "factory"},
                    {"S.MFGSG", "factory"},
                    {"S.MKT", "shop"},
                    {"S.ML", "factory"},
                    {"S.MLM", "factory"},
                    {"S.MLO", "factory"},
                    {"S.MLSG", "factory"},
                    {"S.MLSGQ", "factory"},
                    {"S.MLSW", "factory"},
                    {"S.MN", "mine"},
                    {"S.MNAU", "mine"},
                    {"S.MNC", "mine"},
                    {"S.MNCR", "mine"},
                    {"S.MNCU", "mine"},
                    {"S.MNFE", "mine"},
                    {"S.MNMT", "mine"},
                    {"S.MNN", "mine"},
                    {"S.MNQ", "mine"},
                    {"S.MNQR", "mine"},
                    {"S.MSTY", "church"},
                    {"S.PKLT", "parking"},
                    {"S.PMPW", "water"},
                    {"S.PO", "po"},
                    {"S.RECG", "golf"},
                    {"S.REST", "dining"},
                    {"S.RET", "shop"},
                    {"S.RSTN", "railway"},
                    {"S.RSTNQ", "railway"},
                    {"S.RSTP", "railway"},
                    {"S.RSTPQ", "railway"},
                    {"S.SCH", "school"},
                    {"S.SCHC", "civil"},
                    {"S.SHRN", "church"},
                    {"S.SPA", "spring"},
                    {"S.SQR", "square_blue"},
                    {"S.STDM", "stadium"},
                    {"S.STNC", "marine"},
                    {"S.THTR", "theatre"},
                    {"S.TOWR", "tower"},
                    {"S.TRIG", "triangle_red"},
                    {"S.WEIR", "dam"},
                    {"S.WRCK", "wreck"},
                    {"S.WTRW", "water"},
                    {"S.ZOO", "zoo"},
                    {"T.BAR", "bar"},
                    {"T.BCH", "beach"},
                    {"T.BCHS", "beach"},
                    {"T.CLDA", "crater"},
                    {"T.CLF", "cliff"},
                    {"T.CONE", "crater"},
                    {"T.CRTR", "crater"},
                    {"T.DLTA", "flat"},
                    {"T.GAP", "gap"},
                    {"T.ISL", "island"},
                    {"T.ISLF", "island"},
                    {"T.ISLM", "swamp"},
                    {"T.ISLS", "island"},
                    {"T.ISLT", "island"},
                    {"T.ISLX", "island"},
                    {"T.LAVA", "lava"},
                    {"T.LEV", "levee"},
                    {"T.PAN", "basin"},
                    {"T.PANS", "basin"},
                    {"T.PASS", "basin"},
                    {"T.PEN", "cape"},
                    {"T.PENX", "cape"},
                    {"T.PK", "summit"},
                    {"T.PKS", "summit"},
                    {"T.PT", "cape"},
                    {"T.PTS", "cape"},
                    {"T.RDGE", "ridge"},
                    {"T.SAND", "beach"},
                    {"T.SLP", "slope"},
                    {"T.VAL", "valley"},
                    {"T.VALG", "valley"},
                    {"T.VALS", "valley"},
                    {"T.VALX", "valley"},
                    {"T.VLC", "crater"},
                    {"U.ARCU", "arch"},
                    {"U.BSNU", "basin"},
                    {"U.FLTU", "flat"},
                    {"U.GAPU", "gap"},
                    {"U.HLLU", "summit"},
                    {"U.HLSU", "summit"},
                    {"U.LEVU", "levee"},
                    {"U.MTU", "summit"},
                    {"U.PKSU", "summit"},
                    {"U.PKU", "summit"},
                    {"U.PLNU", "valley"},
                    {"U.PLTU", "valley"},
                    {"U.PNLU", "pillar"},
                    {"U.RDGU", "ridge"},
                    {"U.RDSU", "ridge"},
                    {"U.SHVU", "valley"},
                    {"U.SLPU", "slope"},
                    {"U.VALU", "valley"},
                    {"U.VLSU", "valley"},
                    {"V.BUSH", "plant"},
                    {"V.CULT", "plant"},
                    {"V.FRST", "forest"},
                    {"V.MDW", "valley"},
                    {"V.OCH", "woods"},
                    {"V.TREE", "woods"},
                    {"plane", "airport"},
                    {"red-pushpin", "pinred"},
                    {"green-dot", "pt_rail_lz"},
                    {"shopping", "shop"},
                    {"gas", "fuel"},
                    {" Red", "trianglered"},
                    {" Green", "trianglegreen"},
                    {" Blue", "triangleblue"}
            };
    /**
     * Keeps the application context rather than the passed one, so the factory does not hold on to
     * a shorter-lived context such as an activity; it is used later for asset listing and shared
     * preferences.
     */
    public WaypointSymbolFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the same array on every call after the first load, in the map's hash iteration order
     * rather than any sorted order; callers receive the shared array itself.
     */
    public String[] getSymbolsAvailable() {
        if (!loaded) {
            loadSymbols();
        }
        return msymbolsAvailable;
    }


    /**
     * Result layout: recent symbols first, padded to four slots with "empty" placeholders when the
     * preference exists, then every map entry sorted by file name. If the preference is missing
     * entirely, no recent section and no padding are added, and the list starts straight with the
     * sorted symbols.
     */
    public SymbolEntry[] getSymbolList() {
        if (!loaded) {
            loadSymbols();
        }
        ArrayList<SymbolEntry> list = new ArrayList<>();


        //Add Recent Symbols
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Recent symbols are stored as one string joined with "#"; null means the preference was
        // never written, which skips the whole recent section.
        String symbols = sharedpref.getString("pref_recent_symbol", null);
        if (symbols != null) {
            // String.split drops trailing empty strings but keeps inner ones, so "lake##bogus#"
            // gives "lake", "", "bogus"; the empty one is filtered out by the length check below.
            String[] symbolsArray = symbols.split("#");
            for (String s : symbolsArray) {
                if (s != null && s.length() > 0) {
                    SymbolEntry entry = new SymbolEntry();
                    entry.key = s;
                    // The key keeps the stored spelling, while getSymbol lowercases it for the
                    // lookup; a name that no longer resolves, for example because its icon was
                    // removed, returns null and is dropped.
                    entry.value = getSymbol(s);
                    // Example: "lake#bogus" with only "lake" known yields one recent entry, so
                    // three placeholders follow to fill the four slots.
                    if (entry.value != null) {
                        list.add(entry);
                    }
                }
            }

            //Pad with "empty" entries up to four recent slots.
            int items = 4 - list.size();
            // With more than four resolvable recents, items is negative, the loop does not run,
            // and all of them are kept; nothing trims the list down to four.
            if (items != 0) {
                while (items > 0) {
                    SymbolEntry entry = new SymbolEntry();
                    entry.key = "empty";
                    entry.value = "empty";
                    list.add(entry);
                    items--;
                }
            }
        }

        // The TreeSet orders entries by file name through SymbolEntryComparator, and because that
        // comparator looks only at the value, entries with equal file names count as duplicates.
        // Only the first one inserted is kept, so aliases pointing at the same file collapse into
        // one entry, and which key survives depends on the map's iteration order.
        TreeSet<SymbolEntry> symbolEntries = new TreeSet<SymbolEntry>(new WaypointSymbolFactory.SymbolEntryComparator());
        // Iterates over the live map, so every alias key from the mapping table becomes a
        // candidate entry alongside the asset and custom icon keys before the duplicate removal
        // above.
        for (Map.Entry<String, String> entry : mapSymbols.entrySet()) {
            SymbolEntry se = new SymbolEntry();
            se.key = entry.getKey();
            se.value = entry.getValue();
            symbolEntries.add(se);
        }

        // Appends the sorted symbols after the recent section, so recents keep their preference
        // order at the top.
        list.addAll(list.size(), symbolEntries);
        // Passing a zero-length array lets toArray allocate a correctly sized SymbolEntry array.
        SymbolEntry[] seArray = list.toArray(new SymbolEntry[0]);

        return seArray;
    }

    /**
     * Order matters: assets are loaded first, custom icons then override assets with the same key,
     * and aliases are resolved last so they point at the final file for their target, including a
     * custom override. A missing asset folder or listing error is logged, and loading continues
     * with custom icons alone.
     */
    private void loadSymbols() {
        CustomIconsHelper customIcons = CustomIconsHelper.getInstance();

        //Asset names
        try {
            // Collects the matching asset names, but only mapSymbols is read after this method.
            ArrayList<String> symbols = new ArrayList<>();
            String root = "svg";
            // Lists only the direct entries of the "svg" assets folder; the names returned have no
            // folder prefix.
            String[] files = mContext.getAssets().list(root);
            if (files.length > 0) {
                for (String file : files) {
                    // Only files with the "s_" prefix become symbols; other files in the folder
                    // are ignored.
                    if (file.startsWith("s_")) {
                        symbols.add(file);
                        // Splits at the first underscore only, so the key keeps any later
                        // underscores: "s_drinking_water.svg" gives parts "s" and
                        // "drinking_water.svg".
                        String[] parts = file.split("_", 2);
                        // Cuts at the last dot, so only the final extension is removed:
                        // "drinking_water.svg" becomes "drinking_water". The name must contain a
                        // dot after the prefix for this substring to be valid.
                        String s = parts[1].substring(0, parts[1].lastIndexOf("."));
                        // The key keeps the asset's own case, while getSymbol lowercases its
                        // query, so only lowercase asset keys can be found through getSymbol.
                        mapSymbols.put(s, file);
                    }
                }
            }
        } catch (IOException e) {
            // The error is only logged; loaded is still set at the end, so a failed listing is not
            // retried on later calls.
            Log.e(LOG_TAG, e.getMessage());
        }

        //Add Custom Icons
        for (String name : customIcons.getCustomIcons()) {
            // The key is the icon name without its last extension, for example "lake.png" gives
            // "lake", which lets a custom icon take over the asset key of the same name.
            String key = name.substring(0, name.lastIndexOf("."));
            // Both branches leave the key mapped to the custom file, so a custom icon always wins
            // over an asset with the same key; the "cu_" prefix marks the value as a custom icon
            // file.
            if (mapSymbols.containsKey(key)) {
                mapSymbols.replace(key, "cu_" + name);
            } else {
                mapSymbols.put(key, "cu_" + name);
            }
        }

        //Add symbol map file names
        for (String[] map : waypointmapping) {
            // Looks up the target key exactly as written in the table, so targets with spaces or
            // mixed case only match keys derived with that same spelling.
            if (mapSymbols.containsKey(map[1])) {
                String symbol = mapSymbols.get(map[1]);
                // Lowercasing the display name matches the lowercase lookup in getSymbol, so "Boat
                // Ramp", "boat ramp" and "BOAT RAMP" all resolve. An alias whose lowercased name
                // equals an existing key overwrites that key's value.
                mapSymbols.put(map[0].toLowerCase(), symbol); //Waypoint Name
            }
        }


        // The cast makes the call use the keySet declared by AbstractMap, which returns a plain
        // Set, instead of ConcurrentHashMap's own overload; the resulting array is a one-time copy
        // of the keys.
        msymbolsAvailable = ((AbstractMap<String, String>) mapSymbols).keySet().toArray(new String[0]);
        // Set only after the map and key array are filled, so a getter that sees true finds both
        // ready.
        loaded = true;
    }

    //symbol name -> symbol file
    public String getSymbol(String name) {
        // A null name returns null before any loading, so it never reaches toLowerCase.
        if (name == null) return null;
        if (!loaded) {
            loadSymbols();
        }
        // Lowercases with the default locale, so a mixed-case alias like "Boat Ramp" finds its
        // lowercased table entry; the returned value is the stored file name, such as
        // "s_boatramp.svg" or "cu_boatramp.png".
        String keyCheck = name.toLowerCase();
        // Unknown names return null rather than a default symbol, which getSymbolList uses to drop
        // recent names that no longer resolve.
        if (mapSymbols.containsKey(keyCheck)) {
            return mapSymbols.get(keyCheck);
        }
        return null;
    }

    /**
     * Orders entries by file name only, ignoring the key; in getSymbolList this both sorts the
     * list and merges entries that share a file.
     */
    class SymbolEntryComparator implements Comparator<SymbolEntry> {
        @Override
        public int compare(SymbolEntry o1, SymbolEntry o2) {
            // Plain String order is case-sensitive, so uppercase letters sort before lowercase
            // ones and "cu_" files sort before "s_" files.
            return o1.value.compareTo(o2.value);
        }
    }

    /**
     * Inner class, so it is created from within the factory; each instance pairs a lookup key with
     * a file name, or with "empty" for a placeholder slot.
     */
    public class SymbolEntry {
        /**
         * For recent entries this is the stored preference spelling; for the sorted section it is
         * the map key, which may be a lowercased alias.
         */
        public String key;
        /**
         * A file name from mapSymbols, or the literal "empty" for padding entries, which callers
         * must tell apart from real file names.
         */
        public String value;
    }
}

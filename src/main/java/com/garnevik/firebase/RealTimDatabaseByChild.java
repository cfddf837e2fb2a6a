/*
 * Caches map catalogue data read from six child branches under one database root node, and tells a
 * registered callback when all of them have loaded. init attaches a value listener to each branch.
 * Each listener clears its own collection and flag, rebuilds the collection from the snapshot,
 * sets the flag and, if isAllReady now holds, calls the callback with true. Every branch except
 * the main folder branch stays attached, so later server changes rebuild those caches and can fire
 * the callback again. The getters hand out the live collections that these listeners clear and
 * refill.
 */
package com.garnevik.firebase;

import android.util.Log;

import com.garnevik.firebase.data.Combo;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.data.MainFolder;
import com.garnevik.firebase.data.MapList;
import com.garnevik.firebase.data.MapSource;
import com.garnevik.firebase.data.SubFolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class RealTimDatabaseByChild {
    private static final String TAG = RealTimDatabaseByChild.class.getSimpleName();
    private static RealTimDatabaseByChild INSTANCE = null;

    /**
     * Reference to the root child; every branch is read from a child of it.
     */
    private DatabaseReference mDataRefRoot = null;

    /**
     * The listeners below fill these caches. Combos, map lists, sub folders, map sources,
     * alternate URLs and paid maps are keyed by each branch child's key, while main folders are
     * kept as a list.
     */
    private ArrayList<MainFolder> mArrMainFolder;
    private HashMap<String, ComboInfo> mHashCombos;
    private HashMap<String, ArrayList<MapList>> mHashMapList;
    private HashMap<String, SubFolder> mHashSubFolders;
    private HashMap<String, MapSource> mHashMapSources;
    private HashMap<String, ArrayList<HashMap<String, String>>> mHashAltURLList;


    /**
     * One flag per branch. Each is set to false while its listener rebuilds and to true
     * afterwards, and isAllReady requires all six.
     */
    private boolean isComboReady = false;
    private boolean isMapListReady = false;
    private boolean isMainFolderReady = false;
    private boolean isSubFolderReady = false;
    private boolean isMapSourcesReady = false;
    private boolean isPaidMapReady = false;

    /**
     * Optional; when it is null, readiness can only be seen through the flag getters.
     */
    private FirebaseRealTimeDatabaseListener mListener = null;


    /**
     * Each child of the combo branch becomes a ComboInfo keyed by the child key. Its layers field
     * becomes the Combo list, and name, desc and subscription are copied as strings. image is set
     * only when it is neither empty nor none, and any other key is ignored.
     */
    private ValueEventListener comboEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.i("ZZZ", "Check only every app launch");
            mHashCombos.clear();
            isComboReady = false;
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                String key = postSnapshot.getKey();
                ComboInfo info = new ComboInfo();
                info.setKey(key);
                for (DataSnapshot postSnap : postSnapshot.getChildren()) {
                    if (postSnap.getKey().equals("layers")) {
                        ArrayList<Combo> combo = new ArrayList<>();
                        for (DataSnapshot boxSnapShot : postSnap.getChildren()) {
                            Combo box = boxSnapShot.getValue(Combo.class);
                            combo.add(box);
                        }

                        info.setCombos(combo);
                    } else if (postSnap.getKey().equals("name")) {
                        info.setName(String.valueOf(postSnap.getValue()));
                    } else if (postSnap.getKey().equals("image")) {
                        // For example, an image value of none leaves the image URL unset, while
                        // any other non-empty text is stored.
                        if (!String.valueOf(postSnap.getValue()).equals("") &&
                                !String.valueOf(postSnap.getValue()).equals("none")) {
                            info.setImageUrl(postSnap.getValue().toString());
                        }
                    } else if (postSnap.getKey().equals("desc")) {
                        info.setDesc(String.valueOf(postSnap.getValue()));
                    } else if (postSnap.getKey().equals("subscription")) {
                        info.setSub(String.valueOf(postSnap.getValue()));
                    }
                }

                mHashCombos.put(key, info);
            }

            isComboReady = true;
            // Fires only when all six flags are true after this update. As long as they all stay
            // true, every later update of this branch reports readiness again.
            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);
        }

        // Nothing happens on cancellation, so the flag keeps its previous value and a branch that
        // never loaded keeps isAllReady false.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Rebuilds the main folder list from the branch's children in snapshot order, mapping each
     * child onto MainFolder.
     */
    private ValueEventListener mainFolderEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            mArrMainFolder.clear();
            isMainFolderReady = false;
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                MainFolder folder = postSnapshot.getValue(MainFolder.class);
                mArrMainFolder.add(folder);
            }

            isMainFolderReady = true;

            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Each child key maps to the list of its own children, each mapped onto MapList.
     */
    private ValueEventListener mapListEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mHashMapList.clear();
            isMapListReady = false;

            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                String key = postSnapshot.getKey();
                ArrayList<MapList> mMapList = new ArrayList<>();
                for (DataSnapshot boxSnapShot : postSnapshot.getChildren()) {
                    MapList box = boxSnapShot.getValue(MapList.class);
                    mMapList.add(box);
                }

                mHashMapList.put(key, mMapList);
            }
            isMapListReady = true;

            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);


        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    /**
     * Each source child becomes a MapSource built from a map of its field names to string values.
     * The alturl field is handled separately: its entries go into the alternate URL cache under
     * the source key, and the detail map records that source key under alturl. For example, source
     * osm with name X and one alturl entry holding url U gives the detail {name: X, alturl: osm}
     * and the alternate list osm -> [{url: U}].
     */
    private ValueEventListener mapSourceEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mHashMapSources.clear();
            mHashAltURLList.clear();
            isMapSourcesReady = false;
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                HashMap<String, String> mapDetail = new HashMap<>();
                ArrayList<HashMap<String, String>> altURLList = new ArrayList<>();
                for (DataSnapshot postChildSnapShot : postSnapshot.getChildren()) {
                    // A failure on one field, such as toString on a null value, is logged and only
                    // that field is skipped; the source is still stored.
                    try {
                        if (!postChildSnapShot.getKey().equals("alturl")) {
                            mapDetail.put(postChildSnapShot.getKey(), postChildSnapShot.getValue().toString());
                        } else {
                            // Alternate URLs are stored separately; the map detail only keeps the source key
                            mapDetail.put(postChildSnapShot.getKey(), postSnapshot.getKey());

                            for (DataSnapshot p : postChildSnapShot.getChildren()) {
                                HashMap<String, String> hash = new HashMap<>();
                                for (DataSnapshot pp : p.getChildren()) {
                                    hash.put(pp.getKey(), String.valueOf(pp.getValue()));

                                }
                                altURLList.add(hash);
                            }

                            mHashAltURLList.put(postSnapshot.getKey(), altURLList);
                        }

                    } catch (Exception exp) {
                        Log.e(TAG, exp.getMessage());
                    }

                }


                MapSource m = new MapSource(mapDetail);
                mHashMapSources.put(postSnapshot.getKey(), m);
            }

            isMapSourcesReady = true;

            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);
        }


        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Each child key maps to its value mapped onto SubFolder.
     */
    private ValueEventListener subFolderEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mHashSubFolders.clear();
            isSubFolderReady = false;

            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                SubFolder f = postSnapshot.getValue(SubFolder.class);
                mHashSubFolders.put(postSnapshot.getKey(), f);
            }

            isSubFolderReady = true;

            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Each child key maps to a map of its fields, with every value turned into text.
     */
    private ValueEventListener paidMapListEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mPaidMapList.clear();
            isPaidMapReady = false;
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                HashMap<String, String> map = new HashMap<>();
                for (DataSnapshot hSnapshot : postSnapshot.getChildren()) {
                    map.put(hSnapshot.getKey(), String.valueOf(hSnapshot.getValue()));
                }

                mPaidMapList.put(postSnapshot.getKey(), map);
            }

            isPaidMapReady = true;

            if (isAllReady())
                if (mListener != null)
                    mListener.isAllReady(true);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Paid map details keyed by child key. It is declared after the listeners, which read it only
     * when they run.
     */
    private HashMap<String, HashMap<String, String>> mPaidMapList;

    /**
     * Private, so getInstance is the only way to create an instance. The constructor resolves the
     * root reference and creates empty caches, but attaches no listeners until init runs.
     */
    private RealTimDatabaseByChild() {
        Log.w("ZZZ", "RealTimeDatabaseByChild Instantiate");

        mDataRefRoot = FirebaseDatabase.getInstance().getReference().child(FirebaseSetting.DATABASE_ROOT_TAG);

        mArrMainFolder = new ArrayList<>();
        mHashCombos = new HashMap<>();
        mHashMapList = new HashMap<>();
        mHashSubFolders = new HashMap<>();
        mHashMapSources = new HashMap<>();
        mHashAltURLList = new HashMap<>();
        mPaidMapList = new HashMap<>();
    }

    /**
     * Created lazily on first use, without any locking.
     */
    public static RealTimDatabaseByChild getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RealTimDatabaseByChild();
        }
        return INSTANCE;
    }

    /**
     * Marks branches as not ready and attaches the six listeners. Data arrives asynchronously
     * through the listeners, so a callback is told of readiness only if it is set before the last
     * branch finishes loading; otherwise the flag getters show the state.
     */
    public void init() {
        isComboReady = false;
        isMainFolderReady = false;
        isMapListReady = false;
        isMapSourcesReady = false;
        isSubFolderReady = false;
        getCombos();
        getMainFolder();
        getMapList();
        getMapSources();
        getSubFolders();
        getPaidMapList();
    }


    private void getCombos() {
        DatabaseReference comboRef = mDataRefRoot.child(FirebaseSetting.MAPCOMBO_TAG);
        // keepSynced keeps a local copy of this branch up to date, so later reads can be served
        // from it.
        comboRef.keepSynced(true);
        comboRef.addValueEventListener(comboEventListener);
    }


    private void getMainFolder() {
        DatabaseReference mainFolderRef = mDataRefRoot.child(FirebaseSetting.MAINFOLDER_TAG);

        mainFolderRef.keepSynced(true);

        // Read once: this listener detaches after its first result, so main folder changes on the
        // server are not picked up until init runs again.
        mainFolderRef.addListenerForSingleValueEvent(mainFolderEventListener);
    }


    private void getMapList() {
        DatabaseReference mapListRef = mDataRefRoot.child(FirebaseSetting.MAPLIST_TAG);
        mapListRef.keepSynced(true);
        mapListRef.addValueEventListener(mapListEventListener);

    }


    private void getMapSources() {
        DatabaseReference mapSourcesRef = mDataRefRoot.child(FirebaseSetting.MAPSOURCE_TAG);
        mapSourcesRef.keepSynced(true);
        mapSourcesRef.addValueEventListener(mapSourceEventListener);

    }

    private void getSubFolders() {
        DatabaseReference subfolderRef = mDataRefRoot.child(FirebaseSetting.SUBFOLDER_TAG);
        subfolderRef.keepSynced(true);
        subfolderRef.addValueEventListener(subFolderEventListener);
    }


    private void getPaidMapList() {
        DatabaseReference paidMapListRef = mDataRefRoot.child(FirebaseSetting.PAID_TAG);
        paidMapListRef.keepSynced(true);
        paidMapListRef.addValueEventListener(paidMapListEventListener);
    }

    public boolean isComboReady() {
        return isComboReady;
    }

    public boolean isMapListReady() {
        return isMapListReady;
    }

    public boolean isMainFolderReady() {
        return isMainFolderReady;
    }

    public boolean isMapSourcesReady() {
        return isMapSourcesReady;
    }

    public boolean isPaidMapReady() {
        return isPaidMapReady;
    }

    public void setListener(FirebaseRealTimeDatabaseListener mListener) {
        this.mListener = mListener;
    }

    /**
     * True only when every one of the six branch flags is set.
     */
    public boolean isAllReady() {
        return isComboReady && isMainFolderReady && isMapListReady && isSubFolderReady && isMapSourcesReady && isPaidMapReady;
    }

    /**
     * Returns the live list, which the main folder listener clears and refills in place.
     */
    public ArrayList<MainFolder> getMainFolderList() {
        return mArrMainFolder;
    }

    /**
     * Each keyed lookup returns null for an unknown key or before its branch has loaded.
     */
    public ArrayList<MapList> getMapList(String key) {
        return mHashMapList.get(key);
    }

    public SubFolder getSubFolder(String key) {
        return mHashSubFolders.get(key);
    }

    public ComboInfo getCombo(String key) {
        return mHashCombos.get(key);
    }

    public MapSource getMapSource(String key) {
        return mHashMapSources.get(key);
    }

    public HashMap<String, ComboInfo> getHashCombos() {
        return mHashCombos;
    }

    public HashMap<String, MapSource> getHashMapSources() {
        return mHashMapSources;
    }

    /**
     * The key is a source key, which a MapSource's detail also stores under alturl.
     */
    public ArrayList<HashMap<String, String>> getAltURL(String key) {
        return mHashAltURLList.get(key);
    }

    public HashMap<String, String> getPaidMapDetail(String key) {
        return mPaidMapList.get(key);
    }

    /**
     * Only detaches the listeners; the caches and flags keep their last values.
     */
    public void removeAllListener() {
        Log.d(TAG, "Remove all listener");
        // Listeners were registered on the child references, so remove them there
        mDataRefRoot.child(FirebaseSetting.MAPCOMBO_TAG).removeEventListener(comboEventListener);
        mDataRefRoot.child(FirebaseSetting.MAINFOLDER_TAG).removeEventListener(mainFolderEventListener);
        mDataRefRoot.child(FirebaseSetting.MAPLIST_TAG).removeEventListener(mapListEventListener);
        mDataRefRoot.child(FirebaseSetting.MAPSOURCE_TAG).removeEventListener(mapSourceEventListener);
        mDataRefRoot.child(FirebaseSetting.SUBFOLDER_TAG).removeEventListener(subFolderEventListener);
        mDataRefRoot.child(FirebaseSetting.PAID_TAG).removeEventListener(paidMapListEventListener);
    }

    /**
     * Called with true each time a branch update finds all six branches loaded. This class never
     * calls it with false.
     */
    public interface FirebaseRealTimeDatabaseListener {
        void isAllReady(boolean isReady);
    }

}

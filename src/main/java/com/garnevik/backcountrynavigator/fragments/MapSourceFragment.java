/*
 * Shows a scrollable list of map sources and subfolders for one list tag, and routes taps to
 * deeper lists, a detail page or a purchase check. onCreateView sets up an image fetcher sized for
 * tablet or phone and reads the tag and a latitude/longitude from the arguments. It then builds
 * the list at once if the shared realtime database singleton already holds the map lists, or
 * registers a listener that builds it later. loadMapSourceFolder turns each list entry into a
 * folder or a map source, chosen by a combo:, paid: or plain key, and hands the result to a tablet
 * or phone adapter. That adapter's callbacks open nested fragments in the same container, and on
 * tablets getMapSourceDetail rebuilds a source's full detail map before the purchase check.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.customadapter.MapSourceRecycleViewAdapter;
import com.garnevik.backcountrynavigator.customadapter.MapSourceRecycleViewTabletAdapter;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.backcountrynavigator.utils.MapSourceDescriptionHelper;
import com.garnevik.backcountrynavigator.utils.PurchaseVerifier;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.data.ISource;
import com.garnevik.firebase.data.MapList;
import com.garnevik.firebase.data.MapSource;
import com.garnevik.firebase.data.SubFolder;
import com.garnevik.firebase.task.ImageCache;
import com.garnevik.firebase.task.ImageFetcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MapSourceFragment extends Fragment {
    private static final String LOG_TAG = MapSourceFragment.class.getSimpleName();
    /**
     * Created in onCreateView with tablet or phone sizes, then handed to whichever adapter
     * loadMapSourceFolder builds, so both share one cache.
     */
    private ImageFetcher mImageFetcher;
    private RealTimDatabaseByChild mRealTimeDbase;
    private ProgressBar mProgressBar;
    /**
     * Taken from the arguments; Bundle.getDouble returns 0.0 for a missing key, which matches the
     * constructor defaults. Passed on to purchase checks and to the detail page.
     */
    private double mLatitude, mLongitude;
    public MapSourceFragment() {
        mLatitude = 0.0d;
        mLongitude = 0.0d;
    }

    /**
     * Attaches the arguments that onCreateView reads: "tag", "latitude" and "longitude". With a
     * null bundle, onCreateView never loads a list.
     */
    public static final MapSourceFragment getInstance(@Nullable final Bundle arguments) {
        MapSourceFragment fragment = new MapSourceFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Bundle bundle = getArguments();
        final View view;
        view = inflater.inflate(R.layout.fragment_map_source_layout, container, false);
        mRealTimeDbase = RealTimDatabaseByChild.getInstance();
        mProgressBar = view.findViewById(R.id.prog_new_mapsource);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "cache");
        // Gives the image cache a 0.25 memory fraction, shared by the preview images of every row.
        cacheParams.setMemCacheSizePercent(.25f);
        final boolean isTablet = getResources().getBoolean(R.bool.istablet);
        // Tablets decode previews at a fixed 600 by 282 landscape size with a landscape
        // placeholder. Phones use the image_height_size dimension with a thumbnail placeholder.
        if (isTablet) {
            // Landscape preview image size
            int aspectHeightFor600pxLandscape = 282;
            int aspectWidthFor600pxLandscape = 600;
            mImageFetcher = new ImageFetcher(getActivity(), aspectWidthFor600pxLandscape, aspectHeightFor600pxLandscape);
            mImageFetcher.setLoadingImage(R.drawable.img_landscape_preview);
        } else {
            int imageSizeForPortrait = getResources().getDimensionPixelSize(R.dimen.image_height_size);
            mImageFetcher = new ImageFetcher(getActivity(), imageSizeForPortrait);
            mImageFetcher.setLoadingImage(R.drawable.img_thumb_preview);
        }
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        if (bundle != null) {
            final String tag = bundle.getString("tag");
            mLatitude = bundle.getDouble("latitude");
            mLongitude = bundle.getDouble("longitude");
            // If the lists are already loaded, the view is filled now. Otherwise the listener
            // fills it when the database reports readiness, and the progress bar stays visible
            // until then.
            if (mRealTimeDbase.isMapListReady()) {
                loadMapSourceFolder(view, mRealTimeDbase.getMapList(tag));
            } else {
                mRealTimeDbase.setListener(createMapListListener(this, view, tag));
            }
        }
        return view;
    }

    /**
     * Static and built on weak references, so the listener kept by the database singleton does not
     * hold the fragment or its view strongly. It loads only when status is true, both objects
     * still exist, the fragment is added, and the view is still the fragment's current view; a
     * recreated view is a different object. In every other case the callback does nothing.
     */
    private static RealTimDatabaseByChild.FirebaseRealTimeDatabaseListener createMapListListener(
            final MapSourceFragment fragment, final View view, final String tag) {
        final WeakReference<MapSourceFragment> fragmentRef = new WeakReference<>(fragment);
        final WeakReference<View> viewRef = new WeakReference<>(view);
        return new RealTimDatabaseByChild.FirebaseRealTimeDatabaseListener() {
            @Override
            public void isAllReady(boolean status) {
                MapSourceFragment hFragment = fragmentRef.get();
                View hView = viewRef.get();
                if (status && hFragment != null && hView != null && hFragment.isAdded() && hFragment.getView() == hView) {
                    hFragment.loadMapSourceFolder(hView, hFragment.mRealTimeDbase.getMapList(tag));
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hides the progress bar and resolves every MapList entry into an ISource. It then picks the
     * adapter, the layout manager and the click callbacks for tablet or phone. It must run after
     * onCreateView, because it uses mRealTimeDbase and mProgressBar.
     */
    private void loadMapSourceFolder(final View view, ArrayList<MapList> mapList) {
        mProgressBar.setVisibility(View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclev_map_source);
        recyclerView.setHasFixedSize(true);
        final boolean isTablet = getResources().getBoolean(R.bool.istablet);
        // This layout manager is provisional: both branches below may replace it before the
        // adapter is set.
        if (isTablet) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(mLayoutManager);
        }

        ArrayList<ISource> folderList = new ArrayList<>();
        MapServerResourceFactory.getInstance(getActivity());
        for(MapList item: mapList) {
            // Subfolder entries are added exactly as the database returns them, even null. Both
            // folder-click handlers return early on a null item.
            if (item.getSubFolder() != null) {
                SubFolder subfolder = mRealTimeDbase.getSubFolder(item.getSubFolder());
                folderList.add(subfolder);
            } else {
                MapSource source = null;
                // For a key such as "combo:alps", splitting on ":" gives "alps" at index 1 as the
                // combo key. The full prefixed key is kept as "shortname" so getMapSourceDetail
                // can parse it again later.
                if (item.getMapSource().startsWith("combo:")) {
                    source = new MapSource();
                    String[] splitMapSrc = item.getMapSource().split(":");
                    String sCombokey = splitMapSrc[1];
                    ComboInfo combo = mRealTimeDbase.getCombo(sCombokey);
                    // An entry whose combo is not found is left out of the list.
                    if (combo == null) continue;
                    MapSourceDescriptionHelper.getInstance(getContext());
                    HashMap<String, String> hashMapSource = new HashMap<>();
                    String sDesc = combo.getDesc();
                    hashMapSource.put("desc", sDesc);
                    hashMapSource.put("name", combo.getName());
                    hashMapSource.put("shortname", item.getMapSource());
                    hashMapSource.put("image", combo.getImageUrl());
                    hashMapSource.put("subscription", combo.getSub());
                    source.setHashMapSource(hashMapSource);
                } else if (item.getMapSource().startsWith("paid:")) {
                    if (mRealTimeDbase.isPaidMapReady()) {
                        String sCombokey = item.getMapSource().substring(5).replace(":", "_");
                        HashMap<String, String> paidMapDetail = mRealTimeDbase.getPaidMapDetail(sCombokey);
                        HashMap<String, String> hashMapSource = new HashMap<>();
                        if(paidMapDetail != null){
                            source = new MapSource();
                            hashMapSource.put("desc", paidMapDetail.get("desc"));
                            hashMapSource.put("name", paidMapDetail.get("name"));
                            hashMapSource.put("shortname", item.getMapSource());
                            hashMapSource.put("image", paidMapDetail.get("image"));
                            source.setHashMapSource(hashMapSource);
                        }
                    }
                } else {
                    // A plain key is looked up directly. A null result is skipped by the check
                    // below.
                    source = mRealTimeDbase.getMapSource(item.getMapSource());
                }
                if(source != null)  folderList.add(source);
            }
        }

        // On tablets, the map-source callbacks cast to MapSource. This relies on the tablet
        // adapter raising them only for non-folder items.
        if (isTablet) {
            final PurchaseVerifier purchaseVerifier = PurchaseVerifier.getInstance();
            final MapSourceRecycleViewTabletAdapter.MapSourceRecycleViewTabletAdapterListener listener = new MapSourceRecycleViewTabletAdapter.MapSourceRecycleViewTabletAdapterListener() {
                @Override
                public void onCenterOnMapClick(final ISource iSource) {
                    MapSource mapSource = (MapSource) iSource;
                    HashMap<String, String> hHashMapSource = getMapSourceDetail(mapSource);
                    if(hHashMapSource != null){
                        // false here and true in the default-center callback are the only
                        // difference between the two handlers. Both pass the fragment's current
                        // coordinates.
                        purchaseVerifier.isNeedToPurchase(getActivity(), hHashMapSource, false, mLatitude, mLongitude);
                    }
                }
                @Override
                public void onCenterOnDefaultClick(final ISource iSource) {
                    MapSource mapSource = (MapSource) iSource;
                    HashMap<String, String> hHashMapSource = getMapSourceDetail(mapSource);
                    if(hHashMapSource != null){
                        purchaseVerifier.isNeedToPurchase(getActivity(), hHashMapSource, true, mLatitude, mLongitude);
                    }
                }
                @Override
                public void onItemFolderClick(ISource iSource) {
                    if(iSource == null )  return;
                    // Opens a nested list for the subfolder's tag and its own coordinates in the
                    // same container. The back stack entry makes Back return to this list.
                    if (iSource.isFolder()) {
                        SubFolder curFolder = (SubFolder)iSource;
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", curFolder.getList());
                        bundle.putDouble("latitude", curFolder.getLat());
                        bundle.putDouble("longitude", curFolder.getLon());
                        Fragment fragment = null;
                        fragment = MapSourceFragment.getInstance(bundle);
                        final String sTag = MapSourceFragment.class.getSimpleName();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_new_map_source_container, fragment, sTag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            };
            MapSourceRecycleViewTabletAdapter hAdapter = new MapSourceRecycleViewTabletAdapter(getActivity(), folderList, listener, mImageFetcher);
            // Replaces the grid manager set earlier, so tablets end up with two staggered vertical
            // columns.
            StaggeredGridLayoutManager hLayoutM = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(hLayoutM);
            recyclerView.setAdapter(hAdapter);
        } else {
            MapSourceRecycleViewAdapter.MapSourceRecycleViewAdapterListener listener = new MapSourceRecycleViewAdapter.MapSourceRecycleViewAdapterListener() {
                @Override
                public void onItemDetailClick(ISource iSource) {
                    if(iSource == null )  return;
                    // Only non-folder items open the detail page. If the source has no
                    // "shortname", String.valueOf turns the missing value into the text "null".
                    if (!iSource.isFolder()) {
                        MapSource mapSource = (MapSource) iSource;
                        Bundle bundle = new Bundle();
                        bundle.putString("mapsourcekey", String.valueOf(mapSource.getHashMapSource().get("shortname")));
                        bundle.putDouble("latitude", mLatitude);
                        bundle.putDouble("longitude", mLongitude);
                        Fragment fragment = null;
                        fragment = MapSourceDetailFragment.getInstance(bundle);
                        final String sTag = MapSourceDetailFragment.class.getSimpleName();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_new_map_source_container, fragment, sTag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }

                @Override
                public void onItemFolderClick(ISource iSource) {
                    if(iSource == null) return;
                    if (iSource.isFolder()) {
                        SubFolder curFolder = (SubFolder)iSource;
                        Bundle bundle = new Bundle();
                        bundle.putString("tag", curFolder.getList());
                        bundle.putDouble("latitude", curFolder.getLat());
                        bundle.putDouble("longitude", curFolder.getLon());
                        Fragment fragment = null;
                        fragment = MapSourceFragment.getInstance(bundle);
                        final String sTag = MapSourceFragment.class.getSimpleName();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_new_map_source_container, fragment, sTag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            };
            MapSourceRecycleViewAdapter hAdapter = new MapSourceRecycleViewAdapter(getActivity(), folderList, listener, mImageFetcher);
            // Phones in landscape swap the linear list for two staggered columns. In portrait they
            // keep the single-column linear layout.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                StaggeredGridLayoutManager hLayoutM = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(hLayoutM);
            }
            recyclerView.setAdapter(hAdapter);
        }
    }

    /**
     * If TileSource.isPaidFor accepts the short name, the map is opened at once. Otherwise the
     * dialog message is picked by substrings of the short name, falling back to a generic
     * not-purchased text. The dialog cannot be dismissed by touching outside it. Its negative
     * button, labelled with the add-ons text, calls startMapActivity, and its positive button only
     * closes the dialog.
     */
    private void isNeedToPurchase(final MapSource data) {
        final String sShortCode = String.valueOf(data.getHashMapSource().get("shortname"));
        if (TileSource.isPaidFor(null, sShortCode, getActivity())) {
            startMapActivity(data);
        } else {
            String sMessage;
            sMessage = getString(R.string.str_map_not_purchase);
            if (sShortCode.contains("caltopo")) {
                sMessage = getString(R.string.str_purchase_caltopo);
            } else if (sShortCode.contains("digitalglobe")) {
                sMessage = getString(R.string.str_map_digitalglobe_not_purchase);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.str_purchase_addons))
                    .setMessage(sMessage)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.str_purchase_addons), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startMapActivity(data);
                        }
                    })
                    .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Sends the chosen source back to the launching activity as its result. The result uses the
     * OPEN_LOCATION action, "Chosen.Server" holds the short name and "Display" the name. The host
     * activity then finishes.
     */
    private void startMapActivity(final MapSource data) {
        final HashMap<String, String> item = data.getHashMapSource();
        Intent intent = new Intent();
        intent.setClass(getActivity(), BackCountryActivity.class);
        intent.setAction(BackCountryActivity.OPEN_LOCATION);
        intent.putExtra("Chosen.Server", item.get("shortname"));
        intent.putExtra("Display", item.get("name"));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Returns null when a combo or a plain source is not found. Callers skip only null, so the
     * possibly empty map from the paid branch still reaches the purchase check.
     */
    private HashMap<String, String> getMapSourceDetail(MapSource mapSource) {
        String shortName = mapSource.getHashMapSource().get("shortname");
        MapSourceDescriptionHelper hDescHelper = MapSourceDescriptionHelper.getInstance(getActivity());
        HashMap<String, String> hashMapSource = null;
        if (shortName.startsWith("combo:")) {
            String[] splitMapSrc = shortName.split(":");
            String sCombokey = splitMapSrc[1];
            ComboInfo combo = mRealTimeDbase.getCombo(sCombokey);
            if(combo != null){
                // Unlike the list rows, which use combo.getDesc, the detail takes its text from
                // the description helper. findComboCenter's array is read as latitude, longitude
                // and zoom at indices 0 to 2.
                String desc = hDescHelper.getMapSourceDescriptionForDetail(sCombokey);
                String[] center = hDescHelper.findComboCenter(sCombokey);
                hashMapSource = new HashMap<>();
                hashMapSource.put("name", combo.getName());
                hashMapSource.put("shortname", shortName);
                hashMapSource.put("desc", desc);
                hashMapSource.put("image", combo.getImageUrl());
                hashMapSource.put("lat", center[0]);
                hashMapSource.put("lon", center[1]);
                hashMapSource.put("zoom", center[2]);
                hashMapSource.put("subscription", combo.getSub());
            }
        } else if (shortName.startsWith("paid:")) {
            // This map stays empty unless paid data is ready and a detail exists for the converted
            // key. For example, "paid:a:b" becomes "a_b".
            hashMapSource = new HashMap<>();
            if (mRealTimeDbase.isPaidMapReady()) {
                String sCombokey = shortName.substring(5).replace(":", "_");
                HashMap<String, String> paidMapDetail = mRealTimeDbase.getPaidMapDetail(sCombokey);
                hashMapSource = new HashMap<>();
                if(paidMapDetail != null){
                    hashMapSource.put("desc", paidMapDetail.get("desc"));
                    hashMapSource.put("name", paidMapDetail.get("name"));
                    hashMapSource.put("shortname", shortName);
                    hashMapSource.put("image", paidMapDetail.get("image"));
                }
            }
        } else {
            MapSource hMapSource = mRealTimeDbase.getMapSource(shortName);
            // Returns the stored source's own map rather than a copy built here.
            if(hMapSource != null) hashMapSource = hMapSource.getHashMapSource();
        }
        return hashMapSource;
    }
}

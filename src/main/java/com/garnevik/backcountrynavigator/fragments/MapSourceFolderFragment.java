/*
 * Lists the top-level map-source folders in a RecyclerView and opens the map source list for the
 * folder tapped. onCreateView gets the shared database instance and calls loadMapSourceFolder.
 * That method picks the layout and then fills the list at once if folder data is ready, or
 * registers a listener to fill it later. onActivityCreated takes the host activity's ImageFetcher.
 * Both it and loadMainFolder hand the fetcher to the adapter, so the adapter gets it whichever of
 * the two runs first. Tapping a folder replaces the container with a MapSourceFragment.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.NewMapSourceActivity;
import com.garnevik.backcountrynavigator.customadapter.MapSourceFolderAdapter;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.MainFolder;
import com.garnevik.firebase.task.ImageFetcher;

public class MapSourceFolderFragment extends Fragment {

    private ImageFetcher mImageFetcher;

    private ProgressBar mProgress;
    private MapSourceFolderAdapter mAdapter;
    /**
     * Shared instance. The listener set on it holds this fragment's RecyclerView, so onDestroyView
     * must clear it.
     */
    private RealTimDatabaseByChild mRealTimeDbase = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_map_source_layout, container, false);

        mProgress = root.findViewById(R.id.prog_new_mapsource);
        mRealTimeDbase = RealTimDatabaseByChild.getInstance();

        loadMapSourceFolder(root);

        return root;
    }

    private void loadMapSourceFolder(View root) {
        final RecyclerView recyclerView = root.findViewById(R.id.recyclev_map_source);

        recyclerView.setHasFixedSize(true);
        boolean istablet = getResources().getBoolean(R.bool.istablet);

        int orientation = getResources().getConfiguration().orientation;

        LinearLayoutManager layoutManager;
        // Tablets and landscape get two columns. GridLayoutManager extends LinearLayoutManager, so
        // one variable can hold either.
        if (istablet || orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager = new GridLayoutManager(getActivity(), 2);
        else
            layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        // The list stays without an adapter, with the progress bar showing, until the folder data
        // is available.
        recyclerView.setAdapter(null);

        RealTimDatabaseByChild.FirebaseRealTimeDatabaseListener mListener = new RealTimDatabaseByChild.FirebaseRealTimeDatabaseListener() {
            @Override
            public void isAllReady(boolean dataReady) {
                // A false result leaves the progress bar visible and the list empty.
                if (dataReady) loadMainFolder(recyclerView);
            }
        };

        if (mRealTimeDbase.isMainFolderReady()) {
            loadMainFolder(recyclerView);
        } else {
            mRealTimeDbase.setListener(mListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (NewMapSourceActivity.class.isInstance(getActivity())) {
            mImageFetcher = ((NewMapSourceActivity) getActivity()).getImageFetcher();
            // If the data was already ready in onCreateView, the adapter exists without a fetcher.
            // It is refreshed here so existing rows bind their images.
            if (mAdapter != null) {
                mAdapter.setImageFetcher(mImageFetcher);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so a late callback cannot reach a RecyclerView
        // that no longer belongs to a live view.
        mRealTimeDbase.setListener(null);
        super.onDestroyView();
    }

    private void loadMainFolder(RecyclerView recyclerView) {
        // Hides the progress bar once data is in hand.
        mProgress.setVisibility(View.GONE);
        mAdapter = new MapSourceFolderAdapter(getActivity(), mRealTimeDbase.getMainFolderList(), onClickListener);
        if (mImageFetcher != null)
            mAdapter.setImageFetcher(mImageFetcher);
        recyclerView.setAdapter(mAdapter);
    }

    private final MapSourceFolderAdapter.MapSourceFolderAdapterListener onClickListener =
            new MapSourceFolderAdapter.MapSourceFolderAdapterListener() {
                @Override
                public void onItemClick(MainFolder folder) {
                    Bundle args = new Bundle();
                    // MapSourceFragment receives the folder's map list key under "tag", plus the
                    // folder's center coordinates.
                    args.putString("tag", folder.getMapListKey());
                    args.putDouble("latitude", folder.getLat());
                    args.putDouble("longitude", folder.getLon());

                    MapSourceFragment fragment = MapSourceFragment.getInstance(args);
                    String tag = MapSourceFragment.class.getSimpleName();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Clear the old fragment instance first
                    Fragment mapSourceFragment = fragmentManager.findFragmentByTag(tag);
                    // The removal is committed as its own transaction before the replace, so at
                    // most one fragment carries this tag.
                    if (mapSourceFragment != null) {
                        fragmentManager.beginTransaction().remove(mapSourceFragment).commit();
                    }

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_new_map_source_container, fragment, tag);
                    // Adding to the back stack lets Back return to the folder list.
                    ft.addToBackStack(null);
                    ft.commit();
                }
            };
}

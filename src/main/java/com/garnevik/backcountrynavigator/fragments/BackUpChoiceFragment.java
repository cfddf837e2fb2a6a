/*
 * Shows a two-row list of cloud back-up targets and, on a tap, either starts a login for that
 * provider or swaps in a BackUpDetailFragment for it. onCreateView fetches the singleton
 * CloudRailStorageService and the activity's fragment manager, then gives the adapter the click
 * listener. The adapter reports each row's position, id and display name back to that listener.
 * The listener stores the provider's CloudStorage and auth key in shared fields, checks for a
 * saved auth, and calls logIn or openBackUpDetail. logIn runs the login on a new thread and
 * reports failures on the UI thread.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cloudrail.si.exceptions.AuthenticationException;
import com.cloudrail.si.exceptions.HttpException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudRailStorageService;
import com.garnevik.backcountrynavigator.library.R;

public class BackUpChoiceFragment extends Fragment {

    /**
     * The row position selects the provider: 0 is Dropbox and 1 is Google Drive, matching the
     * order of the static arrays. Any other position does nothing.
     */
    private final BackUpChoiceListener onItemClickListener = new BackUpChoiceListener() {
        @Override
        public void onItemClick(int position, String backUpIdItemSelected, String backUpNameItemSelected) {
            if (position == 0) {
                mCloudStorage = mCloudService.getDropboxService();
                mAuthKey = "dropbox_auth";
                // A null saved auth for the key means there is no stored session, so the tap leads
                // to login instead of the detail screen.
                if (mCloudService.getAuth(mAuthKey) == null) {
                    logIn();
                } else {
                    openBackUpDetail(backUpIdItemSelected, backUpNameItemSelected, position);
                }
            } else if (position == 1) {
                mCloudStorage = mCloudService.getGoogleDriveService();
                mAuthKey = "gdrive_auth";
                if (mCloudService.getAuth(mAuthKey) == null) {
                    logIn();
                } else {
                    openBackUpDetail(backUpIdItemSelected, backUpNameItemSelected, position);
                }
            }
        }
    };
    /**
     * Parallel arrays indexed by row position: index 0 holds Dropbox's icon, name and id, and
     * index 1 holds Google Drive's. They must keep the same length and order, because the adapter
     * sizes the list from mBackUpList and indexes the other arrays with the same position.
     */
    private static final int[] mIcons = {R.drawable.ic_dropbox_logo, R.drawable.ic_google_drive_logo};
    private static final String[] mBackUpList = {"DropBox", "Google Drive"}, mBackUpIds = {"dropbox", "gdrive"};
    private FragmentManager mFragMngr;
    /**
     * Auth key and storage of the most recently tapped provider. Each click overwrites them, and
     * logIn reads them.
     */
    private String mAuthKey;
    private CloudRailStorageService mCloudService;
    private CloudStorage mCloudStorage;
    private RecyclerView rvBackUpChoice;

    public BackUpChoiceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mBBackUpChoiceRootView = inflater.inflate(R.layout.fragment_backup_choice_layout, container, false);
        // The click listener relies on mCloudService and mFragMngr, so it can only work once this
        // method has set them.
        mCloudService = CloudRailStorageService.getInstance(getActivity());
        mFragMngr = getActivity().getSupportFragmentManager();
        rvBackUpChoice = (RecyclerView) mBBackUpChoiceRootView.findViewById(R.id.rv_bu_choices);
        rvBackUpChoice.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvBackUpChoice.setHasFixedSize(true);
        rvBackUpChoice.setAdapter(new BackUpChoicesAdapter(onItemClickListener));

        // The toast appears whenever the arguments contain the authentication_received key,
        // whatever its value.
        if (getArguments() != null && getArguments().containsKey("authentication_received")) {
            Toast.makeText(getActivity(), getString(R.string.successfully_authenticated), Toast.LENGTH_SHORT).show();
        }
        return mBBackUpChoiceRootView;
    }

    /**
     * iconIndex is the row position, so it must be 0 or 1 to index mIcons. The display name serves
     * as both the fragment tag and the back-stack entry name, so pressing back pops the detail and
     * returns to this list.
     */
    private void openBackUpDetail(String backUpIdItemSelected, String backUpNameItemSelected, int iconIndex) {
        Fragment mCloudServiceDestinationDetailFragment = new BackUpDetailFragment();
        Bundle mBundleCloudServiceDestinationDetailFragment = new Bundle();
        mBundleCloudServiceDestinationDetailFragment.putString("back_up_choosen", backUpIdItemSelected);
        mBundleCloudServiceDestinationDetailFragment.putInt("back_up_choosen_icon", mIcons[iconIndex]);
        mCloudServiceDestinationDetailFragment.setArguments(mBundleCloudServiceDestinationDetailFragment);
        mFragMngr.beginTransaction()
                .replace(R.id.fl_backup_container, mCloudServiceDestinationDetailFragment, backUpNameItemSelected)
                .addToBackStack(backUpNameItemSelected)
                .commit();
    }

    private void logIn() {
        final CloudStorage cloudStorage = mCloudStorage;
        final String authKey = mAuthKey;
        // cloudStorage.login() is synchronous and can throw HttpException, so it runs on its own
        // thread. On success this thread only saves the serialized storage state under the auth
        // key, which is the value getAuth checks on a later tap.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // mCloudStorage and mAuthKey are captured when logIn() is called, so the
                    // click handler must set both before calling logIn().
                    cloudStorage.login();
                    mCloudService.saveAuth(authKey, cloudStorage.saveAsString());
                } catch (final AuthenticationException e) {
                    final String eMessage = e.getMessage();
                    final FragmentActivity activity = getActivity();
                    // getActivity() returns null once the fragment is detached, and then the error
                    // is dropped. Otherwise the toast and finish() are posted to the UI thread,
                    // and finish() closes the whole activity.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, eMessage, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    });
                } catch (final HttpException e) {
                    // The handling matches the authentication case, except that a fixed message
                    // replaces the exception text.
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Holds the card, label and icon views of one row, so binding does not look them up again.
     */
    private static class BackUpChoiceViewHolder extends RecyclerView.ViewHolder {
        private CardView cardViewContainer;
        private TextView tvName;
        private ImageView imgIcon;

        public BackUpChoiceViewHolder(View itemView) {
            super(itemView);
            cardViewContainer = (CardView) itemView.findViewById(R.id.cv_list_rv_container);
            tvName = (TextView) itemView.findViewById(R.id.tv_list_rv_name);
            imgIcon = (ImageView) itemView.findViewById(R.id.img_list_rv_icon);
        }
    }

    private class BackUpChoicesAdapter extends RecyclerView.Adapter<BackUpChoiceViewHolder> {
        private BackUpChoiceListener mListener;

        public BackUpChoicesAdapter(BackUpChoiceListener listener) {
            mListener = listener;
        }

        @Override
        public BackUpChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rv_bu_choice_layout, parent, false);
            return (new BackUpChoiceViewHolder(v));
        }

        @Override
        public void onBindViewHolder(BackUpChoiceViewHolder holder, final int position) {
            holder.imgIcon.setImageResource(mIcons[position]);
            holder.tvName.setText(mBackUpList[position]);
            holder.cardViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(position, mBackUpIds[position], mBackUpList[position]);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Always 2, the length of mBackUpList.
            return mBackUpList.length;
        }

    }

    /**
     * Carries a row tap to the fragment, with the row position and that row's id and display name.
     */
    private interface BackUpChoiceListener {
        public void onItemClick(int position, String backUpIdItemSelected, String backUpNameItemSelected);
    }

}

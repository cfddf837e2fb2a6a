/*
 * Shows the details of one map source, named by a key in the fragment arguments, and lets the user
 * either choose it or center on it. onCreateView sets up an ImageFetcher with an image cache for
 * the banner, then reads the key and coordinates from the arguments and passes control to
 * loadEntry. loadEntry turns the key into a HashMap through one of three lookups, chosen by the
 * key's prefix. It fills the title, description and banner from that map and wires both buttons to
 * send the same map and coordinates to PurchaseVerifier. onDestroy cancels any pending banner
 * load.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.MapSourceDescriptionHelper;
import com.garnevik.backcountrynavigator.utils.PurchaseVerifier;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.task.ImageCache;
import com.garnevik.firebase.task.ImageFetcher;
import com.garnevik.firebase.task.ImageWorker;

import java.util.HashMap;

public class MapSourceDetailFragment extends Fragment {
    private static final String LOG_TAG = MapSourceDetailFragment.class.getSimpleName();
    private ImageFetcher mImageFetcher;
    private ImageView mImageBanner;
    private double mLatitude = 0;
    private double mLongitude = 0;

    /**
     * The bundle should carry "mapsourcekey", "latitude" and "longitude", which onCreateView reads
     * back.
     */
    public static MapSourceDetailFragment getInstance(Bundle bundle) {
        MapSourceDetailFragment detailFragment = new MapSourceDetailFragment();
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_map_source_detail_layout, container, false);

        // Target size in pixels handed to the ImageFetcher for the banner image.
        int width = 600;
        int height = 282;

        Bundle args = getArguments();
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "image");
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageBanner = root.findViewById(R.id.img_map_source_detail_banner);
        mImageFetcher = new ImageFetcher(getActivity(), width, height);
        mImageFetcher.setLoadingImage(R.drawable.img_landscape_preview);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        // With no arguments nothing is loaded, so the views keep their layout defaults, the
        // buttons get no listeners and the coordinates stay 0.
        if (args != null) {
            String mapSourceKey = args.getString("mapsourcekey");
            // A missing key makes getDouble return 0.0, the same as the field defaults.
            mLatitude = args.getDouble("latitude");
            mLongitude = args.getDouble("longitude");
            loadEntry(root, mapSourceKey);
        }

        return root;
    }

    /**
     * Each branch leaves hashMS with the keys the views read ("name", "desc", "image" and
     * sometimes "subscription"). It is final because both click listeners capture it.
     */
    private void loadEntry(View root, final String mapSourceKey) {
        TextView tvTitle = root.findViewById(R.id.tv_map_source_detail_title);
        TextView tvDesc = root.findViewById(R.id.tv_map_source_detail_description);

        MapSourceDescriptionHelper mapSourceDescHelper = MapSourceDescriptionHelper.getInstance(getContext());
        RealTimDatabaseByChild mRealTimeDbase = RealTimDatabaseByChild.getInstance();

        final HashMap hashMS;

        // For a key such as "combo:alps", split(":") yields ["combo", "alps"], so the combo is
        // looked up as "alps".
        if (mapSourceKey.startsWith("combo:")) {
            String[] keyArr = mapSourceKey.split(":");
            String comboKey = keyArr[1];

            ComboInfo comboInfo = mRealTimeDbase.getCombo(comboKey);
            // The returned array is read by position: index 0 is latitude, 1 is longitude and 2 is
            // zoom.
            String[] centerInfos = mapSourceDescHelper.findComboCenter(comboKey);

            hashMS = new HashMap();
            hashMS.put("name", comboInfo.getName());
            hashMS.put("shortname", mapSourceKey);
            hashMS.put("desc", comboInfo.getDesc());
            hashMS.put("image", comboInfo.getImageUrl());
            hashMS.put("lat", centerInfos[0]);
            hashMS.put("lon", centerInfos[1]);
            hashMS.put("zoom", centerInfos[2]);

            // Only a non-null value is stored, because later code tests whether the key is
            // present, not what its value is.
            if (comboInfo.getSub() != null)
                hashMS.put("subscription", comboInfo.getSub());
        } else if (mapSourceKey.startsWith("paid:")) {
            // If paid-map data is not ready or has no entry for the SKU, hashMS stays empty: the
            // title is set to null, the description to "" and no banner is loaded.
            hashMS = new HashMap();
            if (mRealTimeDbase.isPaidMapReady()) {
                // "paid:a:b" is looked up as SKU "a_b"
                String paidMapSKU = mapSourceKey.substring(5).replace(":", "_");
                HashMap paidMapDetail = mRealTimeDbase.getPaidMapDetail(paidMapSKU);
                HashMap mapSourceDetail = new HashMap();
                if (paidMapDetail != null) {
                    mapSourceDetail.put("desc", paidMapDetail.get("desc"));
                    mapSourceDetail.put("name", paidMapDetail.get("name"));
                    mapSourceDetail.put("shortname", mapSourceKey);
                    mapSourceDetail.put("image", paidMapDetail.get("image"));

                    hashMS.putAll(mapSourceDetail);
                }
            }
        } else {
            // Any key without a "combo:" or "paid:" prefix is treated as a plain map source key.
            hashMS = mRealTimeDbase.getMapSource(mapSourceKey).getHashMapSource();
        }

        tvTitle.setText((CharSequence) hashMS.get("name"));
        // The description is rendered as HTML. A null description gives empty text instead of
        // reaching Html.fromHtml.
        tvDesc.setText(hashMS.get("desc") != null ? Html.fromHtml((String) hashMS.get("desc")) : "");

        String bannerImageName = (String) hashMS.get("image");
        // A null image or the literal "none" leaves the banner on the layout's default image.
        if (bannerImageName != null && !bannerImageName.equals("none")) {
            // Names starting with "ic_" are bundled drawables. A lookup result below 0 leaves the
            // banner unchanged.
            if (bannerImageName.startsWith("ic_")) {
                int icon = CommonFunction.getResourceDrawableId(getContext(), bannerImageName);
                if (icon > -1)
                    mImageBanner.setImageResource(icon);
            } else {
                String thumbUrl;
                // A bare file name is appended to the fixed base URL, so "lake.jpg" becomes the
                // base followed by "lake.jpg". A string that already contains a scheme is used as
                // it is.
                if (!bannerImageName.contains("http://") && !bannerImageName.contains("https://")) {
                    String imageUrl = "https://images-host.example/images/";
                    thumbUrl = imageUrl + bannerImageName;
                } else {
                    thumbUrl = bannerImageName;
                }
                mImageFetcher.loadImage(thumbUrl, mImageBanner);
            }
        }

        // Map sources with a subscription are marked by an accent-colored title.
        if (hashMS.containsKey("subscription"))
            tvTitle.setTextColor(getResources().getColor(R.color.bcn_accent));

        final PurchaseVerifier purchaseVerifier = PurchaseVerifier.getInstance();

        Button chooseBtn = root.findViewById(R.id.btn_map_source_detail_choose);
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choose passes true and Center passes false. Otherwise both send the same map and
                // the coordinates taken from the arguments.
                purchaseVerifier.isNeedToPurchase(getActivity(), hashMS, true, mLatitude, mLongitude);
            }
        });
        Button centerBtn = root.findViewById(R.id.btn_listitem_map_source_detail_center);
        centerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseVerifier.isNeedToPurchase(getActivity(), hashMS, false, mLatitude, mLongitude);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any fetch still targeting the banner and drops its bitmap, so the fragment does
        // not keep holding the image.
        ImageWorker.cancelWork(mImageBanner);
        mImageBanner.setImageBitmap(null);
    }
}

/*
 * Decides whether a map source has to be bought before it is opened, and sends the user on from
 * there. The first isNeedToPurchase overload takes a ready attribute map. On a license build it
 * asks TileSource.isPaidFor, then either opens the map or shows a warning that offers a purchase
 * or opens the map anyway. On a demo build it shows an upgrade prompt that leads to the store. The
 * second overload builds the attribute map from the RealTimDatabaseByChild cache, based on the
 * short name's prefix, and only returns a boolean.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.view.TileSource;
import com.garnevik.firebase.RealTimDatabaseByChild;
import com.garnevik.firebase.data.ComboInfo;
import com.garnevik.firebase.data.MapSource;
import com.garnevik.firebase.util.BCNFirebaseConstant;

import java.util.HashMap;

public class PurchaseVerifier
{
    /**
     * Set on the first getInstance call and reused for every later call.
     */
    private static PurchaseVerifier INSTANCE = null;
    private Object String;

    private PurchaseVerifier()
    {

    }

    public static PurchaseVerifier getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PurchaseVerifier();
        }
        return INSTANCE;
    }

    /**
     * Results come only through side effects: a dialog, a purchase launch or the map activity. The
     * "shortname" entry drives the paid check and the warning text. isCenter and the default
     * latitude and longitude are only passed on, unchanged, to CommonFunction.startMapActivity.
     */
    public void isNeedToPurchase(final Activity activity, final HashMap<String, String> data,
                                 final boolean isCenter, final double defaultCenterOnMapLat,
                                 final double defaultCenterOnMapLon)
    {

        final String shortName = data.get("shortname");
        boolean isPaidFor = TileSource.isPaidFor(data, shortName, activity);

        // A license build runs the paid check. Any other build skips to the demo prompt, whatever
        // isPaidFor returned.
        if (CommonFunction.isLicenseVersion(activity))
        {
            if (!isPaidFor)
            {
                DialogHelper.dialogWarningUnsubscribeMapSource(activity, shortName,
                        new DialogInterface.OnClickListener()
                        {  // on Add Ons
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String productId = null;
                                // The subscription value may hold several product ids separated by
                                // commas, and only the first one is bought: "a,b" launches "a".
                                // With no entry, productId stays null and is passed on as null.
                                if (data.containsKey(BCNFirebaseConstant.KEY_SUBSCRIPTION) && data.get(BCNFirebaseConstant.KEY_SUBSCRIPTION)
                                        != null)
                                {
                                    productId = data.get(BCNFirebaseConstant.KEY_SUBSCRIPTION).split(",")[0];
                                }
                                CommonFunction.purchaseAddOnLaunch(activity, productId);
                            }
                        }, new DialogInterface.OnClickListener()
                        { // on Close
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the warning does not cancel. The map still opens with
                                // the same arguments as in the paid path.
                                CommonFunction.startMapActivity(activity, data,
                                        isCenter, defaultCenterOnMapLat, defaultCenterOnMapLon);
                            }
                        }
                );
            }
            else
            {
                CommonFunction.startMapActivity(activity, data,
                        isCenter, defaultCenterOnMapLat, defaultCenterOnMapLon);
            }
        }
        else
        {
            // The demo branch never opens the map. Close only dismisses the dialog, and upgrade
            // goes to the store listing.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.demo_version_title))
                    .setMessage(activity.getString(R.string.msg_subscription_for_demo))
                    .setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int d)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(activity.getString(R.string.upgrade_now), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int d)
                        {
                            String packageName = activity.getPackageName();

                            // The market scheme is tried first. If no installed app handles it,
                            // ActivityNotFoundException falls through to the web listing in a
                            // browser.
                            try
                            {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=com.garnevik.backcountrynavigator.license" +
                                        "&referrer=utm_source%3Dapp%26utm_medium%3Dinapplink%26utm_campaign%3Dfromdemo&utm_nooverride=1"));
                                activity.startActivity(i);
                            }
                            catch (ActivityNotFoundException anfe)
                            {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                        ("https://play.google.com/store/apps/details?id=com.garnevik.backcountrynavigator.license" +
                                                "&referrer=utm_source%3Dapp%26utm_medium%3Dinapplink%26utm_campaign%3Dfromdemo&utm_nooverride=1" +
                                                packageName)));

                            }
                        }
                    }).create().show();
        }
    }

    /**
     * Returns true when a purchase is needed. A null shortName, or a cache that is not ready, also
     * gives true. An unknown prefix, or a "server:" source missing from the cache, gives false.
     */
    public boolean isNeedToPurchase(Activity activity, String shortName)
    {

        if (shortName != null)
        {
            MapSourceDescriptionHelper local_helper = MapSourceDescriptionHelper.getInstance(activity);
            RealTimDatabaseByChild firebaseDb = RealTimDatabaseByChild.getInstance();
            HashMap<String, String> data;
            if (firebaseDb.isAllReady())
            {
                // The text after the first colon is the server id, so "combo:42" looks up "42".
                // The local helper's combo center supplies lat, lon and zoom at indexes 0, 1 and
                // 2.
                if (shortName.startsWith("combo:"))
                {
                    String serverid = shortName.split(":")[1];
                    ComboInfo combo = firebaseDb.getCombo(serverid);

                    String[] comboCenter = local_helper.findComboCenter(serverid);

                    data = new HashMap<>();
                    data.put("name", combo.getName());
                    data.put("shortname", shortName);
                    data.put("desc", combo.getDesc());
                    data.put("image", combo.getImageUrl());
                    data.put("lat", comboCenter[0]);
                    data.put("lon", comboCenter[1]);
                    data.put("zoom", comboCenter[2]);
                    if (combo.getSub() != null)
                    {
                        data.put("subscription", combo.getSub());
                    }

                }
                else if (shortName.startsWith("paid:"))
                {
                    data = new HashMap<>();

                    // If paid maps are not ready or have no detail for this id, data stays empty
                    // and is still passed to isPaidFor below.
                    if (firebaseDb.isPaidMapReady())
                    {
                        // Drops the five-character "paid:" prefix and turns any remaining colons
                        // into underscores, so "paid:a:b" becomes "a_b".
                        String mapid = shortName.substring(5).replace(":", "_");
                        HashMap<String, String> paidMapDetail = firebaseDb.getPaidMapDetail(mapid);
                        HashMap<String, String> hashMapSource = new HashMap<>();
                        if (paidMapDetail != null)
                        {
                            data.put("desc", paidMapDetail.get("desc"));
                            data.put("name", paidMapDetail.get("name"));
                            data.put("shortname", shortName);
                            data.put("image", paidMapDetail.get("image"));
                        }
                    }
                }
                else if (shortName.startsWith("server:"))
                {
                    // replace removes every "server:" in the string, not just the prefix.
                    MapSource mapSource = firebaseDb.getMapSource(shortName.replace("server:", ""));
                    if (mapSource != null)
                    {
                        data = mapSource.getHashMapSource();
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
                // A source that is not paid for needs a purchase, so the paid flag is inverted.
                boolean isPaidFor = TileSource.isPaidFor(data, shortName, activity);
                return (!isPaidFor);
            }
        }
        // Reached only for a null shortName or a cache that is not ready yet.
        return true;
    }
}

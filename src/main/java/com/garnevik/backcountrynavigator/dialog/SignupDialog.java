package com.garnevik.backcountrynavigator.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;

/**
 * The help menu's subscribe dialog. The licensed app hands the choice to the map screen's add-on
 * purchase (LAUNCH_ADDON, the intent CommonFunction.purchaseAddOnLaunch builds); the demo only
 * says that subscriptions need the full version.
 */
public class SignupDialog {

    public static void showSignupDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.subscribe);
        if (CommonFunction.isLicenseVersion(activity)) {
            builder.setMessage(R.string.signup_subscribe_msg);
            builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, BackCountryActivity.class);
                    intent.setAction(BackCountryActivity.LAUNCH_ADDON);
                    activity.startActivity(intent);
                }
            });
        } else {
            builder.setMessage(R.string.msg_subscription_for_demo);
        }
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }
}

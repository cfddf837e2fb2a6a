/*
 * Static builders for alert dialogs: a plain message with an OK button, and three subscription
 * dialogs. Each subscription dialog picks its text by testing the map source name for provider
 * substrings in a fixed order. The first match wins, and no match keeps a generic text. The
 * caller's listeners are attached to the buttons, and these dialogs can't be cancelled, so the
 * user must press one of the two buttons.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garnevik.backcountrynavigator.library.R;

public class DialogHelper {

    public static void showDialogOk(
            Context context,
            String title,
            String message) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismissing is the only action; nothing is reported back to the caller.
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();

    }



    public static void dialogNeedPurchase(Activity context, String name,
                                          DialogInterface.OnClickListener purchase, DialogInterface.OnClickListener cancel) {
        // The default text, used when name contains none of the substrings checked below.
        String msg=context.getString(R.string.generic_subscription_required);
        if (name.contains("caltopo"))
            msg=context.getString(R.string.str_purchase_caltopo);
        else if (name.contains("digitalglobe"))
            msg=context.getString(R.string.str_map_digitalglobe_not_purchase);
        else if (name.contains("accuterra"))
            msg=context.getString(R.string.str_map_not_purchase);
        else if (name.contains("thunderforest"))
            msg=context.getString(R.string.thunderforest_subscription_required);
        // When offline, the chosen text is passed as the format argument of
        // R.string.map_source_not_available_for_offline.
        if (!CommonFunction.isOnline(context))
            msg=context.getString(R.string.map_source_not_available_for_offline,msg);
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_purchase_addons))
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.str_purchase_addons), purchase)
                .setPositiveButton(context.getString(R.string.cancel), cancel).create();
        alert.show();
    }



    public static void dialogNeedPurchaseMapSourceChange(Activity context, String name,
                                                         DialogInterface.OnClickListener purchase, DialogInterface.OnClickListener msource) {
        String msg=context.getString(R.string.generic_subscription_required);
        if (name.contains("caltopo"))
            msg=context.getString(R.string.str_purchase_caltopo);
        else if (name.contains("digitalglobe"))
            msg=context.getString(R.string.str_map_digitalglobe_not_purchase);
        else if (name.contains("accuterra"))
            msg=context.getString(R.string.str_map_not_purchase);
        else if (name.contains("thunderforest"))
            msg=context.getString(R.string.thunderforest_subscription_required);

        // Unlike in dialogNeedPurchase, this wrapping happens whether or not the device is online.
        msg=context.getString(R.string.map_source_not_available_for_offline,msg);
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_purchase_addons))
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.str_purchase_addons), purchase)
                .setPositiveButton(context.getString(R.string.map_source), msource).create();
        alert.show();
    }


    public static void dialogWarningUnsubscribeMapSource(Activity context, String name,
                                                         DialogInterface.OnClickListener purchase, DialogInterface.OnClickListener msource) {
        // Stays empty when no substring matches, and the formatted message then carries an empty
        // name.
        String clientName="";
        if (name.contains("caltopo"))
            clientName="C";
        else if (name.contains("digitalglobe"))
            clientName="Digital Globe";
        else if (name.contains("accuterra"))
            clientName="Accuterra";
        else if (name.contains("thunderforest"))
            clientName="Thunder Forest";


        // clientName is the format argument of R.string.subscription_required_offline.
        String msg=context.getString(R.string.subscription_required_offline,clientName);

        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_warning))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.subscribe), purchase)
                .setNegativeButton(context.getString(R.string.str_continue), msource).create();
        alert.show();
    }




}

/*
 * Screen for creating or editing a custom map source, with the form work delegated to
 * CustomMapSource. A "filename" extra switches it to edit mode and, when showListOption returns
 * more than one entry, shows a centered toast about multiple layers. Save passes fileName (null
 * for a new source) to saveCustomMapSource, and Cancel closes the screen. The home button always
 * opens a save-or-discard dialog, and in edit mode the back key opens it too when checkField is
 * true.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.CustomMapSource;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.util.ArrayList;

public class CustomMapSourceFormActivity extends AppCompatActivity {

    /**
     * Built with this activity; loading, checking and saving of the form all go through it.
     */
    private CustomMapSource customMapSource;
    /**
     * Becomes false once a file name is supplied. It only controls whether the back key asks for
     * confirmation.
     */
    private boolean isNew = true;
    /**
     * Null for a new source; otherwise the name passed to both showListOption and
     * saveCustomMapSource.
     */
    private String fileName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custommapsource_form_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        customMapSource = new CustomMapSource(this);
        fileName = getIntent().getStringExtra("filename");

        if (fileName != null) {
            isNew = false;
            ArrayList<String> listOption = customMapSource.showListOption(fileName);
            //check the layer, if greater than one,show the message
            if (listOption != null && listOption.size() > 1) {
                Toast toast = Toast.makeText(this, getString(R.string.str_custom_multilayer_map_source), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        Button saveButton = (Button) findViewById(R.id.cms_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                saveCustomMapSource();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cms_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        // In edit mode, back asks whether to save when checkField reports true. New forms and
        // other keys return the default handling result.
        if (!isNew && keyCode == KeyEvent.KEYCODE_BACK) {
            if (customMapSource.checkField()) {
                showConfirmation();
                // Returning false after showing the dialog means the default result from super is
                // not reported for this key press.
                return false;
            }
        }

        return handled;
    }

    /**
     * A null result means success: the success text is shown and the screen closes. The string
     * "error" shows no toast, and any other returned text is shown as the toast.
     */
    private void saveCustomMapSource() {
        String msg = customMapSource.saveCustomMapSource(fileName);
        if (msg == null) {
            msg = getString(R.string.str_save_success);
            // finish only schedules closing, so the success toast below is still shown.
            finish();
        }
        if (!msg.equals("error")) {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The home button always asks, even for a new or unchanged form.
            showConfirmation();
            return true;

        }
        return false;
    }


    private void showConfirmation() {
        // The dialog cannot be cancelled, so the user must pick Save, which may leave the form
        // open if saving fails, or Cancel, which discards and closes.
        new AlertDialog.Builder(this)
                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm)
                .setMessage(R.string.str_save_changes)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        saveCustomMapSource();
                        // The form closes only when the save returned null.

                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        }).create().show();

    }
}

/*
 * Applies the theme, inflates the backup layout and, on first creation only, adds a
 * BackUpChoiceFragment to the container under the tag "backupmain". If the launching intent
 * carries an "authentication_received" extra, the fragment gets that key set to true in its
 * arguments, whatever the extra's value was.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.garnevik.backcountrynavigator.fragments.BackUpChoiceFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

/**
 * BackUpActivity  - Activity that hosts the backing up and restoring functions
 */
public class BackUpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        BackUpChoiceFragment fragment = new BackUpChoiceFragment();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("authentication_received")) {
            Bundle args = new Bundle();
            args.putBoolean("authentication_received", true);
            fragment.setArguments(args);
        }
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate; the fragment built above is then discarded.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fl_backup_container, fragment, "backupmain")
                    .commit();
        }

    }
}

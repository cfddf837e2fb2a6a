/*
 * Hosts a single TrackDetailFragment full screen, built from the launching intent's extras. It
 * keeps that fragment across recreation by saving its arguments, then reattaching or rebuilding it
 * on restore. The Back key is routed through the fragment so unsaved changes get a prompt, and an
 * optional result tells the caller to go back to the home screen.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class TrackDetailsFragmentActivity extends AppCompatActivity {
    /**
     * Set in onCreate on first launch and in onRestoreInstanceState after recreation. The key and
     * save handlers use it.
     */
    TrackDetailFragment detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it takes effect before any view is
        // created.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment is looked up in onRestoreInstanceState instead.
        if(savedInstanceState == null){
            detail = new TrackDetailFragment();
            detail.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, detail)
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here by returning true. With unsaved changes,
        // cancelDiscardChangesDialog is called instead of finishing. Otherwise the activity sets
        // REQUEST_BACK_HOME_SCREEN as its result when the fragment asks for it, then finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (detail != null && detail.doHaveChanges()) {
                detail.cancelDiscardChangesDialog();
            } else {
                if(detail.getBackToHomeScreen()){
                    setResult(TrackListFragment.REQUEST_BACK_HOME_SCREEN);
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the fragment's arguments, the original intent extras, into the saved state.
        // onRestoreInstanceState can then rebuild the fragment if the fragment manager did not
        // restore it.
        outState.putAll(detail.getArguments());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The fragment manager normally restores the fragment itself, so it is looked up by its
        // container first. A new one is created from the saved bundle only when none is found.
        detail = (TrackDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (detail == null) {
            detail = new TrackDetailFragment();
            detail.setArguments(savedInstanceState);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, detail).commit();
        }

    }

}

/*
 * Shows a sequence of help screens as a dimmed, bottom-anchored dialog window, one page per string
 * passed in the launching intent's "screens" extra. onCreate sizes the window, wires a ViewPager
 * to an adapter that builds one SlidePageFragment per string, and keeps the prev/next buttons and
 * the "n/total" counter in step with the current page. The "don't show again" checkbox state is
 * read in onCreate and written back in onPause under a preference keyed by the first page's
 * string, so each distinct help sequence remembers its own choice. The options menu offers signup,
 * online help, helpdesk and auto-mail actions, each logged through the analytics helper.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garnevik.backcountrynavigator.dialog.SignupDialog;
import com.garnevik.backcountrynavigator.fragments.SlidePageFragment;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;

public class HelpActivity extends AppCompatActivity  {
    /**
     * Page identifiers from the intent; each entry is handed to one fragment, and entry 0 also
     * serves as the preference key.
     */
    private String[] pages;

    /**
     * Set from pages.length in onCreate and read by the page listener, both button handlers and
     * the adapter's getCount, so it must be assigned before the adapter is attached.
     */
    public int NUM_PAGES = 0;
    private ViewPager pager;
    private Button btnNext;
    private Button btnPrev;
    private TextView tvCount;
    private CheckBox chShowAgain;
    private RelativeLayout relHelpContainer;
    private FirebaseAnalyticsHelper mAnalytics;
    /**
     * Private "help_preference" store holding one boolean per help sequence.
     */
    private SharedPreferences pref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the layout below is
        // inflated.
        ThemeHelper.getInstance().setThemeDialogNoBottom(this);
        super.onCreate(savedInstanceState);

        // Dims whatever activity lies beneath this dialog-style window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.activity_help);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Size the dialog window relative to the screen; tablets use fractions of the full height
        int actionbarheight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        // Phone portrait keeps this value, e.g. a 1920 px tall screen with a 112 px action bar
        // gives 1808 px.
        int layoutHeight = height - actionbarheight;
        // Tablet example: a 1200x2000 portrait screen yields a width of 780 and a height of 1500
        // (75 %); landscape uses 90 % instead.
        if (getResources().getBoolean(R.bool.istablet)) {
            width = (int) (0.65 * width);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutHeight = (int) (0.90 * height);
            else layoutHeight = (int) (0.75 * height);
        } else {
            // On phones in landscape the height becomes MATCH_PARENT, so the dialog fills the
            // screen vertically.
            width = (int) (.8 * width);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutHeight = LayoutParams.MATCH_PARENT;
        }

        // Anchoring to the bottom lets the closing animation in finish slide the window downward
        // out of view.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(width, layoutHeight);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_help);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        View bottompanel= findViewById(R.id.linear_help_bottom_panel);
        ThemeHelper.getInstance().setThemePanelBackground(getApplicationContext(),bottompanel);
        View view = findViewById(R.id.view_help_container);
        ThemeHelper.getInstance().setThemeViewBackground(this,view);
        mAnalytics = FirebaseAnalyticsHelper.getInstance(this);
        pref = this.getSharedPreferences("help_preference", Context.MODE_PRIVATE);
        // Without the "screens" extra there is nothing to page through, so the activity ends with
        // RESULT_CANCELED below.
        pages = getIntent().getStringArrayExtra("screens");
        this.setTitle(getString(R.string.m_help));
        pager = (ViewPager) findViewById(R.id.pager_help);
        btnPrev = (Button) findViewById(R.id.btn_help_prevpage);
        btnNext = (Button) findViewById(R.id.btn_help_nextpage);
        tvCount = (TextView) findViewById(R.id.tv_help_pagecount);
        chShowAgain = (CheckBox) findViewById(R.id.ch_help_dontshowagain);

        if (pages == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            NUM_PAGES = pages.length;
            tvCount.setText("1/" + NUM_PAGES);
            // With one page the navigation controls are pointless and are hidden entirely.
            if (pages.length == 1) {
                btnPrev.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                tvCount.setVisibility(View.GONE);
            }
            // Restores the saved checkbox state for this sequence; it defaults to false the first
            // time the sequence is shown.
            boolean isdontshowagain = pref.getBoolean(pages[0], false);
            chShowAgain.setChecked(isdontshowagain);
            SlidePageAdapter adapter = new SlidePageAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);

            // Called for swipes as well as for setCurrentItem from the buttons, so the counter
            // stays in sync whichever way the page changes.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    tvCount.setText((arg0 + 1) + "/" + NUM_PAGES);
                    // The middle-page test comes first; with two pages, index 1 fails it and falls
                    // through to the last-page branch.
                    if (arg0 > 0 && arg0 != NUM_PAGES - 1) {
                        //On a middle page, enable both buttons
                        btnPrev.setEnabled(true);
                        btnNext.setEnabled(true);
                    } else if (arg0 == 0) {
                        //If on first page, disable back
                        btnPrev.setEnabled(false);
                        btnNext.setEnabled(true);
                    } else if (arg0 == NUM_PAGES - 1) {
                        //If on last page, disable next
                        btnNext.setEnabled(false);
                        btnPrev.setEnabled(true);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // Advances only while not on the last page, then disables itself once the last page is
            // reached.
            btnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pager.getCurrentItem() < NUM_PAGES - 1)
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    // This repeats what onPageSelected already does, so the button state is
                    // correct even if the listener has not yet run.
                    if (pager.getCurrentItem() == NUM_PAGES - 1)
                        btnNext.setEnabled(false);
                    else
                        btnPrev.setEnabled(true);
                }
            });
            // Mirror of the next handler: steps back while above page 0 and disables itself on
            // reaching the first page.
            btnPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pager.getCurrentItem() > 0)
                        pager.setCurrentItem(pager.getCurrentItem() - 1);
                    if (pager.getCurrentItem() == 0)
                        btnPrev.setEnabled(false);
                    else
                        btnNext.setEnabled(true);
                }
            });
            Button btnClose = (Button) findViewById(R.id.btn_close_help);
            // The close button reports RESULT_OK to the caller, unlike the menu close and home
            // actions, which finish without setting a result.
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
            // Ticking the box closes the help at once with RESULT_OK; onPause then stores true for
            // this sequence. Unticking does nothing immediately.
            chShowAgain.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                    if (isChecked) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().
                inflate(R.menu.menu_welcome,
                        menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; unmatched items fall through to return false.
        super.onOptionsItemSelected(item);

            if (item.getItemId() == R.id.menu_wel_subscribe) {
                mAnalytics.sendLog("help","start_subscribe");
                SignupDialog.showSignupDialog(this);
                     return true;
            }
            else if (item.getItemId() == R.id.menu_wel_manual) {
                // Both web entries open an external browser through ACTION_VIEW and log a distinct
                // event before launching.
                Intent helpdesk = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://support.mapapp.example/categories/guides-and-tips"));
                mAnalytics.sendLog("help","icn_help_online_manual");
                startActivity(helpdesk);
                return true;
            }
            else if (item.getItemId() == R.id.menu_wel_helpdesk) {
                Intent helpdesk = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://support.mapapp.example/"));
                mAnalytics.sendLog("help","icn_help_helpdesk");
                startActivity(helpdesk);
                return true;
            }
            else if (item.getItemId() == R.id.menu_wel_automail) {
                mAnalytics.sendLog("help","icn_help_contact_helpdesk");
                Intent helpdesk = new Intent(this,HelpDeskAutoMailActivity.class);
                startActivity(helpdesk);
                return true;
            }
            else if (item.getItemId() == R.id.menu_close) {
                finish();
                return true;
            } else if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        // Returning false tells the framework this item was not consumed here.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saved in onPause rather than only on close, so the choice persists however the user
        // leaves the screen.
        boolean isdontshowagain = chShowAgain.isChecked();
        SharedPreferences.Editor editor = pref.edit();
        // The key is the first page string, the same key read in onCreate.
        editor.putBoolean(pages[0], isdontshowagain);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Builds a new SlidePageFragment on demand for each position, passing that page's string as
     * the "stringref" argument. The state adapter may drop fragments that are off screen and call
     * getItem again later.
     */
    private class SlidePageAdapter extends FragmentStatePagerAdapter {

        public SlidePageAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            // Depends on NUM_PAGES being set before setAdapter is called.
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("stringref", pages[position]);
            Fragment fragment = new SlidePageFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Overridden so every exit path, including the buttons, the menu and the checkbox, plays the
     * same slide-down animation.
     */
    @Override
    public void finish() {
        super.finish();
        // Must run after super.finish for the transition to take effect; the same animation is
        // passed for both the entering and exiting activity.
        overridePendingTransition(R.anim.slide_out_down_translate, R.anim.slide_out_down_translate);
    }
}

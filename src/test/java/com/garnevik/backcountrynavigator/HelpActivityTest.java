/*
 * Drives the help screen under Robolectric from two starting points, the import screen's Help menu
 * and the map's navigation list. Each starts HelpActivity with a "screens" extra naming the help
 * sections to show, and the first test then pages through the help and closes it. The second test
 * uses the help screen's own menu: the demo build's subscription dialog, and the help desk mail
 * that HelpDeskAutoMailActivity hands on. pageTexts collects the text of the inflated help pages
 * so that their order can be checked without scrolling.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garnevik.backcountrynavigator.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Depth-first walk that collects, in child order, the text of each view carrying the help
     * content id, so the pager's pages come out in page order. A matching view that is also a
     * group is still searched. Only pages the pager has already inflated can be found.
     */
    private static void pageTexts(View v, List<String> out) {
        if (v.getId() == R.id.tv_help_content) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pageTexts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void helpMenuAndTheMapsHelpRowOpenTheScreensHelpPages() {
        // The import screen is built from a view intent on a GPX file path, the way it is opened
        // for a file.
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/walk.gpx"))).setup().get();
        // Drops activities queued while the import screen set itself up, so the next started
        // activity read below is the one the Help item starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Help starts HelpActivity for a result, and the screens array holds only the import
        // screen's own section.
        assertEquals(HelpActivity.class.getName(), started.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"help_import"}, started.intent.getStringArrayExtra("screens"));

        // the map's navigation list: Help (row 12) shows the map's pages
        BackCountryActivity map = Robolectric.buildActivity(BackCountryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The help screen is built directly from the intent that MapTaps.row gives for row 12 of
        // the map's list.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, MapTaps.row(map, 12)).setup().get();
        // Lets the work the help screen posted during setup run before its counter and pages are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = help.findViewById(R.id.tv_help_pagecount);
        // The counter shows the current page over the page count, starting at one. The map has two
        // help pages, so the first page shows 1/2.
        assertEquals("1/2", count.getText().toString());
        List<String> texts = new ArrayList<>();
        pageTexts(help.findViewById(R.id.pager_help), texts);
        assertTrue(texts.get(0).startsWith("Map layers"));
        assertTrue(texts.get(1).startsWith("Overlays"));

        // Next moves the pager to index 1. On the last page the next button is disabled, so paging
        // cannot pass the end.
        help.findViewById(R.id.btn_help_nextpage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) help.findViewById(R.id.pager_help)).getCurrentItem());
        assertEquals("2/2", count.getText().toString());
        assertFalse(help.findViewById(R.id.btn_help_nextpage).isEnabled());

        // Close finishes the screen and returns RESULT_OK to whatever started it.
        help.findViewById(R.id.btn_close_help).performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }

    @Test
    public void helpMenuSubscribesAndMailsTheHelpDesk() {
        // The screens extra is all the help screen needs in order to open.
        Intent pages = new Intent().putExtra("screens", new String[]{"help_import"});
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, pages).setup().get();

        // the demo build cannot subscribe: the dialog says so
        shadowOf(help).clickMenuItem(R.id.menu_wel_subscribe);
        // The latest dialog shown is the one the subscribe item opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(help.getString(R.string.msg_subscription_for_demo), shadowOf(dialog).getMessage().toString());

        shadowOf(help).clickMenuItem(R.id.menu_wel_automail);
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpDeskAutoMailActivity.class.getName(), next.getComponent().getClassName());
        // The mailer is built from the exact intent the menu item started. During setup it starts
        // an intent that carries the mail in EXTRA_INTENT, the shape a chooser intent has, and
        // then finishes.
        HelpDeskAutoMailActivity mailer = Robolectric.buildActivity(HelpDeskAutoMailActivity.class, next).setup().get();
        Intent mail = shadowOf(mailer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail is addressed to the help desk through a mailto URI, and its body includes an
        // "Android: " line.
        assertEquals("mailto:" + HelpDeskAutoMailActivity.HELPDESK_MAIL, mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));
        assertTrue(mailer.isFinishing());
    }
}

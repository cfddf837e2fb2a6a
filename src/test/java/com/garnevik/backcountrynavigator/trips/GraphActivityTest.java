/*
 * Renders a trip's elevation chart into a bitmap and checks the line's shape by pixel colour. The
 * test opens GraphActivity on the fixture trip and waits until the chart has drawn accent-coloured
 * pixels. It compares the line's height over two column bands, then presses the flip button and
 * checks that the second chart is shown and that the button now reads elevation. top finds the
 * highest accent pixel in a column range.
 */
package com.garnevik.backcountrynavigator.trips;

import static com.garnevik.backcountrynavigator.trips.TripFixture.settle;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.graphchart.GraphActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The y of the highest line pixel (the accent colour) in columns x0..x1, or MAX_VALUE. */
    private static int top(Bitmap b, int accent, int x0, int x1) {
        // Rows are scanned from the top and the first match returns, giving the smallest y with an
        // accent pixel in columns x0 inclusive to x1 exclusive.
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = x0; x < x1; x++)
                if (b.getPixel(x, y) == accent) return y;
        return Integer.MAX_VALUE;
    }

    @Test
    public void drawsTheElevationProfileOfTheTrack() throws Exception {
        // FileBase sits under the temporary folder, so the fixture's trip database is written
        // there.
        BCNSettings.FileBase.set(tmp.getRoot() + "/bcnav");
        BCNMapDatabase trip = TripFixture.lakeLoop();
        // The activity reads the trip from DBFileName and graphs the track with id 1.
        Intent intent = new Intent().putExtra("DBFileName", trip.getFileName()).putExtra("trackid", 1L);
        GraphActivity a = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        LineChart elevation = a.findViewById(R.id.line_graph_elevation);
        // The accent colour is resolved once, so pixels can be compared exactly against the line's
        // colour.
        int accent = a.getResources().getColor(R.color.bcn_accent, null);

        // settle is given a check that redraws the chart into a fresh bitmap and passes once any
        // accent pixel appears, so the checks below do not run on an empty chart.
        settle(() -> {
            Bitmap b = Bitmap.createBitmap(elevation.getWidth(), elevation.getHeight(), Bitmap.Config.ARGB_8888);
            elevation.draw(new Canvas(b));
            return top(b, accent, 0, b.getWidth()) < Integer.MAX_VALUE;
        });
        Bitmap b = Bitmap.createBitmap(elevation.getWidth(), elevation.getHeight(), Bitmap.Config.ARGB_8888);
        elevation.draw(new Canvas(b));
        int w = b.getWidth();
        // the track climbs all along: the line is higher at the right end than at the left
        int left = top(b, accent, w / 5, w * 2 / 5), right = top(b, accent, w * 3 / 5, w * 4 / 5);
        assertTrue(left < Integer.MAX_VALUE && right < Integer.MAX_VALUE);
        // y grows downwards, so a higher line has a smaller y; the right band's top must be more
        // than 20 pixels above the left band's.
        assertTrue("left " + left + " right " + right, right < left - 20);

        Button flip = a.findViewById(R.id.ButtonFlipper);
        flip.performClick();
        // The flip shows child 1 of the flipper and switches the button's label to the elevation
        // title.
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.ChartFlipper)).getDisplayedChild());
        assertEquals(a.getString(R.string.elevation), flip.getText().toString());
    }
}

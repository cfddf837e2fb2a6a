/*
 * Shows one ski area's detail screen: it reads the area id from the launching Intent, starts
 * OSMSkiAreasTask with it, and fills the name, the two map counts and the list once the task calls
 * back. Each list row holds a string of '%'-separated parts whose second part is both the
 * displayed name and the file name in the KMZ download URL. Tapping a row either hands that URL to
 * ImportActivity or, when the running package is not the licensed one, shows an upgrade dialog
 * instead.
 */
package com.garnevik.specimen.openskimap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.ImportActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.specimen.openskimap.data.OSMSkiAreaDetailEntry;
import com.garnevik.specimen.openskimap.tasks.OSMSkiAreasTask;

import java.util.ArrayList;

public class OSMDetailActivity extends AppCompatActivity {

    private static final String LOG_TAG = OSMDetailActivity.class.getSimpleName();

    private TextView tvName, tvOpenSkiMapCount;
    private Button btnSkiMaps;

    private String skiAreaId;

    private ListView lvOpenSkiMaps;

    /**
     * Callbacks for OSMSkiAreasTask; the views they touch are looked up in onCreate before the
     * task starts, so they are set by the time a result arrives.
     */
    private OSMSkiAreasTask.OpenSkiMapSkiAreasTaskListener listener = new OSMSkiAreasTask.OpenSkiMapSkiAreasTaskListener() {

        @Override
        public void onFinish(OSMSkiAreaDetailEntry entry) {

            // A null entry leaves the screen with its layout defaults and no list adapter, so rows
            // cannot be tapped.
            if(entry != null) {
                tvName.setText(entry.getName());
                // Count labels are built as the list size, a space and the localized suffix; for
                // example 3 maps gives "3 " followed by R.string.openski_map.
                tvOpenSkiMapCount.setText(entry.getOpenSkiMaps().size() + " "+getString(R.string.openski_map));
                btnSkiMaps.setText(entry.getSkiMapsIds().size() + " "+getString(R.string.ski_maps));

                // The adapter keeps the entry's own list and does not copy it, so the rows reflect
                // that list.
                CustomAdapter adapter = new CustomAdapter(entry.getOpenSkiMaps());

                lvOpenSkiMaps.setAdapter(adapter);
            }
        }

        @Override
        public void onError(String message) {

            // Only a non-null message shows the toast and closes the screen; a null message leaves
            // the activity open.
            if(message != null) {
                Toast.makeText(OSMDetailActivity.this, message, Toast.LENGTH_LONG).show();
                OSMDetailActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openskimap_detail_layout);

        tvName = (TextView) findViewById(R.id.tv_openskimap_detail_name);
        tvOpenSkiMapCount = (TextView) findViewById(R.id.tv_openskimap_detail_openskimap_count);
        lvOpenSkiMaps = (ListView) findViewById(R.id.lv_openskimap_openskimaps);
        btnSkiMaps = (Button) findViewById(R.id.btn_openskimap_detail_skimap);

        // The id comes from the "ski_area_id" extra that OSMMainActivity puts on the Intent; it is
        // kept in a field because the row click handler builds the download URL from it later.
        skiAreaId = getIntent().getStringExtra("ski_area_id");

        // Loading runs through the task, and its result reaches this activity only through the
        // listener callbacks above.
        OSMSkiAreasTask skiAreasTask = new OSMSkiAreasTask(this, listener);
        skiAreasTask.execute(skiAreaId);

        lvOpenSkiMaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Importing is allowed only when the running package name equals the licensed
                // package; every other build gets the upgrade dialog below.
                if (getPackageName().equals("com.garnevik.backcountrynavigator.license")) {
                    String itemValue = String.valueOf(parent.getAdapter().getItem(position));
                    // A row value like "a%b" splits into ["a", "b"], and "b" becomes the file
                    // name, giving ".../data/<skiAreaId>/osm/kmz/b.kmz".
                    String[] itemValues = itemValue.split("%");
                    String url = "https://skimap.org/data/" + skiAreaId + "/osm/kmz/" + itemValues[1] + ".kmz";
                    Intent in = new Intent();
                    in.setClass(OSMDetailActivity.this, ImportActivity.class);
                    // The URL is passed through BCNSettings.serverUrl before parsing, and the MIME
                    // type marks it as KMZ for ImportActivity.
                    in.setDataAndType(Uri.parse(BCNSettings.serverUrl(url)), "application/kmz");
                    // If no URI was attached to the Intent, an error toast is shown instead of
                    // starting the import.
                    if(in.getData() != null) {
                        startActivity(in);
                    } else {
                        Toast.makeText(OSMDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The dialog offers a cancel button that only dismisses it and a buy button
                    // that opens the store page in a viewer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(OSMDetailActivity.this)
                            .setTitle(getString(R.string.demo_version_title))
                            .setMessage(getString(R.string.osm_demo_message))
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(getString(R.string.buy_pro), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garnevik.backcountrynavigator.license&hl=en"));
                                    startActivity(intent);
                                }
                            });
                    AlertDialog warnDialog = builder.create();
                    warnDialog.show();
                }
            }
        });
    }

    /**
     * Row adapter over the entry's map strings; each row shows the second '%'-separated part of
     * its string.
     */
    private class CustomAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private ArrayList<String> openSkiMaps;

        public CustomAdapter(ArrayList<String> openSkiMaps) {
            this.openSkiMaps = openSkiMaps;
            // The inflater is fetched from the enclosing activity, so the adapter must be created
            // while the activity is alive.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return openSkiMaps.size();
        }

        @Override
        public Object getItem(int position) {
            return openSkiMaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler ignores the id and reads the item by
            // position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHandler viewHandler;
            // Rows are recycled: a new view is inflated only when none is supplied, and its
            // ViewHandler tag saves repeating findViewById on reuse.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_osm_item, null);
                viewHandler = new ViewHandler();
                viewHandler.tvName = (TextView) convertView.findViewById(R.id.tv_item_osm_skiarea_name);
                convertView.setTag(viewHandler);
            } else {
                viewHandler = (ViewHandler) convertView.getTag();
            }

            String itemValue = openSkiMaps.get(position);
            // The same split as the click handler, so the label shown is the same part that names
            // the downloaded file.
            String[] itemValues = itemValue.split("%");
            viewHandler.tvName.setText(itemValues[1]);

            return convertView;
        }
    }

    /**
     * Holder stored as the row view's tag to keep a reference to its name TextView.
     */
    private static class ViewHandler {
        public TextView tvName;
    }
}

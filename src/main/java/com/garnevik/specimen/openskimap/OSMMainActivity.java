/*
 * Lets the user browse ski areas as a drill-down list, from landmasses to countries, optional
 * subdivisions and then ski areas, or find them by text search, and opens OSMDetailActivity for a
 * chosen ski area. OSMRegionTask loads the whole region tree once; each tap replaces the
 * ListView's adapter with a new OSMCustomAdapter holding the children of the tapped node. The
 * title doubles as the navigation stack: each level appends "/" and a name, and the back button
 * counts those separators to decide which stored list to show again. The selected landmass and
 * country are kept in fields so that back navigation can rebuild their child lists.
 */
package com.garnevik.specimen.openskimap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.specimen.openskimap.data.OSMCountryEntry;
import com.garnevik.specimen.openskimap.data.OSMLandmassEntry;
import com.garnevik.specimen.openskimap.data.OSMPrincipalSubdivisionEntry;
import com.garnevik.specimen.openskimap.data.OSMSkiAreaEntry;
import com.garnevik.specimen.openskimap.data.iOSMType;
import com.garnevik.specimen.openskimap.tasks.OSMRegionTask;
import com.garnevik.specimen.openskimap.tasks.OSMSearchSkiAreaTask;

import java.util.ArrayList;

public class OSMMainActivity extends AppCompatActivity {

    /**
     * Separator between levels in the title path; the back handler splits on it, so it must match
     * what the click handler appends.
     */
    private static final String TITLEPATH_SEPARATOR = "/";

    private ListView lvRegion;
    private TextView tvTitle;
    private ImageButton imgBtnBack;
    /**
     * The last tapped node at each level; back navigation rebuilds lists from these, so they must
     * be set before the matching depth is reached.
     */
    private OSMLandmassEntry landmassEntry;
    private OSMCountryEntry countryEntry;
    private OSMPrincipalSubdivisionEntry principalSubdivisionEntry;
    private EditText edSearch;

    /**
     * The top-level list from OSMRegionTask, kept so that going back to depth 1 can show it again
     * without reloading.
     */
    private ArrayList<OSMLandmassEntry> landmassEntries;

    private OSMSearchSkiAreaTask.OSMSearchSkiAreaListener searchListener = new OSMSearchSkiAreaTask.OSMSearchSkiAreaListener() {

        @Override
        public void result(ArrayList<OSMSkiAreaEntry> entries) {
            // Search replaces the title with a result count, e.g. 5 results gives "5 " plus
            // R.string._result_found.
            tvTitle.setText(entries.size()+" "+getString(R.string._result_found));
            // The back button is hidden after a search; the search title has no path for the back
            // handler to walk.
            imgBtnBack.setVisibility(View.INVISIBLE);
            OSMCustomAdapter adapter = new OSMCustomAdapter();
            adapter.setSkiAreaEntries(entries);
            lvRegion.setAdapter(adapter);
        }

        @Override
        public void error(String message) {
            if(message != null) {
                Toast.makeText(OSMMainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    private OSMRegionTask.OpenSkiMapRegionTaskListener taskListener = new OSMRegionTask.OpenSkiMapRegionTaskListener() {

        @Override
        public void finish(ArrayList<OSMLandmassEntry> entries) {
            // Stored before building the adapter so that back navigation to the top level can
            // reuse the same list.
            landmassEntries = entries;

            OSMCustomAdapter adapter = new OSMCustomAdapter();
            adapter.setLandmassEntries(entries);
            lvRegion.setAdapter(adapter);
        }

        @Override
        public void error(String message) {
            if(message != null) {
                Toast.makeText(OSMMainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openskimap_main_layout);

        lvRegion = (ListView) findViewById(R.id.lv_openskimap);
        tvTitle = (TextView) findViewById(R.id.tv_openskimap_title);
        imgBtnBack = (ImageButton) findViewById(R.id.imgbtn_openskimap_back);
        edSearch = (EditText) findViewById(R.id.ed_openskimap_search);

        // In the licensed package the free-version notice is removed from the layout with GONE.
        if (this.getPackageName().equals("com.garnevik.backcountrynavigator.license")) {
            ((TextView)findViewById(R.id.tv_osm_free_version_message)).setVisibility(View.GONE);
        }
        // Region loading is asynchronous; the list stays empty until the listener's finish
        // callback sets an adapter.
        OSMRegionTask task = new OSMRegionTask(this, taskListener);
        task.execute();

        lvRegion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OSMCustomAdapter adapter = (OSMCustomAdapter) parent.getAdapter();
                // Every item the adapter returns implements iOSMType, and its is* checks pick the
                // branch for the next level.
                iOSMType type = (iOSMType) adapter.getItem(position);
                if(type.isLandmass()) {
                    landmassEntry = (OSMLandmassEntry) adapter.getItem(position);
                    OSMCustomAdapter customAdapter = new OSMCustomAdapter();
                    customAdapter.setCountryEntries(landmassEntry.getCountryList());
                    lvRegion.setAdapter(customAdapter);

                    // Appending the name deepens the title path by one level, e.g. "Title" becomes
                    // "Title/Europe", and the back button appears because there is now a level to
                    // return to.
                    tvTitle.setText(tvTitle.getText()+TITLEPATH_SEPARATOR+landmassEntry.getName());
                    imgBtnBack.setVisibility(View.VISIBLE);
                } else if (type.isCountry()) {
                    countryEntry = (OSMCountryEntry) adapter.getItem(position);
                    OSMCustomAdapter customAdapter = new OSMCustomAdapter();

                    // A country shows its regions when it has any, otherwise its ski areas; with
                    // neither, the new adapter holds no list and shows an empty screen.
                    if(countryEntry.getRegionsList() != null && countryEntry.getRegionsList().size()>0 ) {
                        customAdapter.setPrincipalSubdivisionEntries(countryEntry.getRegionsList());
                    } else if(countryEntry.getSkiAreasList() != null && countryEntry.getSkiAreasList().size() > 0) {
                        customAdapter.setSkiAreaEntries(countryEntry.getSkiAreasList());
                    }

                    lvRegion.setAdapter(customAdapter);

                    tvTitle.setText(tvTitle.getText()+TITLEPATH_SEPARATOR+countryEntry.getName());
                } else if(type.isSubdivision()) {
                    principalSubdivisionEntry = (OSMPrincipalSubdivisionEntry) adapter.getItem(position);

                    OSMCustomAdapter customAdapter = new OSMCustomAdapter();
                    customAdapter.setSkiAreaEntries(principalSubdivisionEntry.getSkiAreasList());
                    lvRegion.setAdapter(customAdapter);

                    tvTitle.setText(tvTitle.getText()+TITLEPATH_SEPARATOR+principalSubdivisionEntry.getName());
                } else if(type.isSkiArea()) {
                    OSMSkiAreaEntry entry = (OSMSkiAreaEntry) adapter.getItem(position);

                    Intent intent = new Intent(OSMMainActivity.this, OSMDetailActivity.class);
                    intent.putExtra("ski_area_id", entry.getId());
                    startActivity(intent);
                }
            }
        });

        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title path is read back to learn the current depth.
                String titlePath = tvTitle.getText().toString();
                String[] pathList = titlePath.split(TITLEPATH_SEPARATOR);

                // For "Title/Europe/Norway" the split gives three parts, so count is 2; cutting
                // the title at its last separator leaves "Title/Europe".
                int count = pathList.length -1;

                tvTitle.setText(titlePath.substring(0, titlePath.lastIndexOf(TITLEPATH_SEPARATOR)));

                // count is the depth before going back one level
                switch (count) {
                    // Back at the top: the saved landmass list is shown again, and the back button
                    // is hidden since there is no higher level.
                    case 1: {
                        OSMCustomAdapter adapter = new OSMCustomAdapter();
                        adapter.setLandmassEntries(landmassEntries);
                        lvRegion.setAdapter(adapter);
                        imgBtnBack.setVisibility(View.INVISIBLE);
                        break;
                    }
                    // Rebuilds the country list from the landmass saved when it was tapped.
                    case 2: {
                        OSMCustomAdapter adapter = new OSMCustomAdapter();
                        adapter.setCountryEntries(landmassEntry.getCountryList());
                        lvRegion.setAdapter(adapter);
                        break;
                    }
                    // Reached only from a subdivision's ski areas, so the saved country's regions
                    // are shown again.
                    case 3: {
                        OSMCustomAdapter adapter = new OSMCustomAdapter();
                        adapter.setPrincipalSubdivisionEntries(countryEntry.getRegionsList());
                        lvRegion.setAdapter(adapter);
                        break;
                    }
                    // Other depths trim the title but leave the list unchanged.
                    default:
                        break;
                }
            }
        });

        Button btnSearch = (Button) findViewById(R.id.btn_openskimap_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.valueOf turns the EditText content into a String even when it is empty;
                // the search task receives it as typed.
                String searchText = String.valueOf(edSearch.getText());
                if(searchText != null) {
                    new OSMSearchSkiAreaTask(OSMMainActivity.this, searchListener).execute(searchText);
                }
            }
        });
    }

    /**
     * One adapter class serves every level; exactly one of its four lists is expected to be set,
     * and the setters do not clear the others.
     */
    private class OSMCustomAdapter extends BaseAdapter {

        private ArrayList<OSMCountryEntry> countryEntries;
        private ArrayList<OSMLandmassEntry> landmassEntries;
        private ArrayList<OSMPrincipalSubdivisionEntry> principalSubdivisionEntries;
        private ArrayList<OSMSkiAreaEntry> skiAreaEntries;

        private final LayoutInflater inflater;

        public OSMCustomAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            // The lists are checked in a fixed order (landmass, country, subdivision, ski area),
            // and the first non-null one decides the count; with none set the count is 0.
            if(landmassEntries != null) {
                return landmassEntries.size();
            } else if(countryEntries != null) {
                return countryEntries.size();
            } else if(principalSubdivisionEntries != null) {
                return principalSubdivisionEntries.size();
            } else if(skiAreaEntries != null) {
                return skiAreaEntries.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {

            // Uses the same priority order as getCount so that positions index the same list.
            if(landmassEntries != null) {
                return landmassEntries.get(position);
            } else if(countryEntries != null) {
                return countryEntries.get(position);
            } else if(principalSubdivisionEntries != null) {
                return principalSubdivisionEntries.get(position);
            } else if(skiAreaEntries != null) {
                return skiAreaEntries.get(position);
            }

            return null;
        }

        /**
         * The position serves as the id; the click handler reads items by position, not by id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHandler viewHandler;

            // Rows use the platform's single-text layout; a new view is inflated only when no
            // recycled one is passed in, and the tag holds its TextView.
            if(convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                viewHandler = new ViewHandler();
                viewHandler.tvName = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHandler);
            } else {
                viewHandler = (ViewHandler) convertView.getTag();
            }

            // The item's own type picks the label format, and the matching list is indexed
            // directly.
            iOSMType type = (iOSMType) getItem(position);

            if(type != null) {
                if(type.isLandmass()) {
                    OSMLandmassEntry landmassEntry =  landmassEntries.get(position);
                    // Region levels show the name with the map count, e.g. "Norway (12 " plus
                    // R.string._maps and ")".
                    viewHandler.tvName.setText(landmassEntry.getName()+ " "+"("+landmassEntry.getMapCount()+" "+getString(R.string._maps)+")");

                } else if(type.isCountry()) {
                    OSMCountryEntry countryEntry = countryEntries.get(position);
                    viewHandler.tvName.setText(countryEntry.getName()+ " "+"("+countryEntry.getMapCount()+" "+getString(R.string._maps)+")");

                } else if(type.isSubdivision()) {
                    OSMPrincipalSubdivisionEntry subdivisionEntry = principalSubdivisionEntries.get(position);
                    viewHandler.tvName.setText(subdivisionEntry.getName()+" "+"("+subdivisionEntry.getMapCount()+" "+getString(R.string._maps)+")");

                } else if(type.isSkiArea()) {
                    OSMSkiAreaEntry skiAreaEntry = skiAreaEntries.get(position);
                    // Ski areas show only their name, with no count.
                    viewHandler.tvName.setText(skiAreaEntry.getName());
                }
            }

            return convertView;
        }

        public ArrayList<OSMCountryEntry> getCountryEntries() {
            return countryEntries;
        }

        public void setCountryEntries(ArrayList<OSMCountryEntry> countryEntries) {
            this.countryEntries = countryEntries;
        }

        public ArrayList<OSMLandmassEntry> getLandmassEntries() {
            return landmassEntries;
        }

        public ArrayList<OSMPrincipalSubdivisionEntry> getPrincipalSubdivisionEntries() {
            return principalSubdivisionEntries;
        }

        public void setPrincipalSubdivisionEntries(ArrayList<OSMPrincipalSubdivisionEntry> principalSubdivisionEntries) {
            this.principalSubdivisionEntries = principalSubdivisionEntries;
        }

        public ArrayList<OSMSkiAreaEntry> getSkiAreaEntries() {
            return skiAreaEntries;
        }

        public void setSkiAreaEntries(ArrayList<OSMSkiAreaEntry> skiAreaEntries) {
            this.skiAreaEntries = skiAreaEntries;
        }

        public void setLandmassEntries(ArrayList<OSMLandmassEntry> landmassEntries) {
            this.landmassEntries = landmassEntries;
        }
    }

    /**
     * Holder stored as each row's tag so the text view is looked up once per inflated row.
     */
    private static class ViewHandler {
        public TextView tvName;
        public TextView tvCount;
    }
}

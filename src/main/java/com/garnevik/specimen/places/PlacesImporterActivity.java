/*
 * Lets the user pick a country from a resource string list and starts the background import for
 * it. Tapping a row stores that row's string in mSelectedCountry and shows it on the start button.
 * Tapping start takes the code between the brackets of that string and sends it to
 * PlacesImporterService as the COUNTRY extra, with the replace checkbox state as ISREPLACE, then
 * closes the screen.
 */
package com.garnevik.specimen.places;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class PlacesImporterActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {


    private ListView mCountriesList = null;
    private Button mStartB = null;
    private CheckBox mShouldReplaceCB = null;
    /**
     * Starts empty, so start does nothing until a row has been tapped.
     */
    private String mSelectedCountry = "";
    private Button mAdmin2Codes = null;


    ProgressDialog mProgressDialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specimen_placesimport);

        mCountriesList = findViewById(R.id.countriesL);
        mStartB = findViewById(R.id.startB);
        mShouldReplaceCB = findViewById(R.id.deleteCB);

        mStartB.setOnClickListener(this);

        // Country names shown with simple_list_item_1 since each row has a single field.
        String[] countries = getResources().getStringArray(R.array.countries);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, countries);

        mCountriesList.setAdapter(adapter);
        mCountriesList.setOnItemClickListener(this);
        mCountriesList.setFastScrollEnabled(true);

        mAdmin2Codes = findViewById(R.id.admin2codesB);
        mAdmin2Codes.setOnClickListener(this);
        // The listener is set but the button is hidden, and onClick has no branch for its id, so
        // only startB starts anything.
        mAdmin2Codes.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        //Import data of a country
        if (v.getId() == R.id.startB) {
            // No country with a code in brackets selected yet
            if (mSelectedCountry.indexOf(")") <= mSelectedCountry.indexOf("(")) {
                // With nothing selected, both indexOf calls return -1, so the empty default also
                // stops here.
                return;
            }
            // For a row such as "Norway (NO)", the text between the brackets gives "NO" as the
            // code sent to the service.
            String country = mSelectedCountry.substring(mSelectedCountry.indexOf("(") + 1, mSelectedCountry.indexOf(")"));
            Intent goIntent = new Intent(getBaseContext(), PlacesImporterService.class);
            goIntent.putExtra("COUNTRY", country);
            goIntent.putExtra("ISREPLACE", mShouldReplaceCB.isChecked());
            startService(goIntent);
            // The service goes on after the screen closes; the import's progress shows only in its
            // notification.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

        Toast.makeText(getApplicationContext(), ((TextView) v).getText(),
                Toast.LENGTH_SHORT).show();

        // Taken from the adapter rather than the tapped view, so the stored value is the full
        // array entry that onClick parses.
        mSelectedCountry = (String) parent.getAdapter().getItem(pos);

        mStartB.setText(getString(R.string.IMPORT_ACTIVITY_START_B_TXT) + " " + mSelectedCountry);
    }

}

/*
 * Lets the user share a map location. It reads coordinates and a zoom level from the launching
 * intent and shows a map query URL built from them. The share button sends the optional
 * description and that URL through the system share chooser, then closes the screen; cancel just
 * closes it.
 */
package com.garnevik.specimen.sharinglocation;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

public class SharingLocationActivity extends AppCompatActivity {
	String cordinates;
	String zoomlevel;
    EditText locname, mailid;
	TextView tvLocationURI;

	View view;
	
	View textEntryView;
	
	AlertDialog mAuthAlertDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is created with the dialog
		// theme.
		ThemeHelper.getInstance().setThemeDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_location);
    
	    
	    
	    Intent intent = getIntent();
	    cordinates=intent.getStringExtra("CORDINATES");
	    zoomlevel=intent.getStringExtra("ZOOMLEVEL");
        
        
        locname = (EditText) findViewById(R.id.ed_share_description);
		tvLocationURI=(TextView)findViewById(R.id.tv_share_uri);
		// Splits on a comma or a semicolon; only the first two parts are used, as latitude and
		// longitude, e.g. "59.9,10.7" gives ["59.9", "10.7"].
		String[] latlong=cordinates.split("\\,|\\;");
	    if (!cordinates.equals(""))
	    {
	    	// Builds the URL from the two coordinate parts, with zoomlevel appended as the z
	    	// parameter.
	    	tvLocationURI.setText("http://maps.google.com/maps?q="+latlong[0]+","+latlong[1]+"&iwloc=A&hl=en&z="+zoomlevel);
	    	
	    }

		((Button) findViewById(R.id.btn_share_location))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String description;
						{
							// The description text comes first, then a "Location URL:" label and
							// the URL shown in tvLocationURI.
							description=(locname.getText()==null)?"Location URL:\n "+tvLocationURI.getText():(locname.getText())+"\n Location URL:"+tvLocationURI.getText();
							Intent i = new Intent(Intent.ACTION_SEND);
				    		i.setType("text/plain");
				    		i.putExtra(Intent.EXTRA_SUBJECT, "Shared location");
				    		i.putExtra(Intent.EXTRA_TEXT, description);
				    		startActivity(Intent.createChooser(i, "Share Via:"));
				    		// Closes this screen right after the chooser starts, so it does not
				    		// stay behind the sharing app.
				    		finish();
						}
					}
				});
		((Button) findViewById(R.id.btn_cancel_location))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}
}

/*
 * Lets the user choose which visible layer (category) of the current mapsforge render-theme style
 * menu is active, switch that category's overlays on and off, and pick a text scale and a scale
 * factor. Category ids and overlay flags go to a private preferences file, while both scales go to
 * the default preferences and into BCNSettings. A background task builds the category list and
 * finds the stored category's index, then fills the spinner and the overlay list. When Back is
 * pressed, the stored category, overlay flags and scale flag are compared with their values on
 * entry, and the result is -1 if anything changed, otherwise 0.
 */
package com.garnevik.backcountrynavigator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.data.MapStyleOverlays;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * Display all the available options for theming mapsforge maps
 */
public class MapsForgeStyleMenuActivity extends AppCompatActivity {
	static public final String MAPSFORGEMENU_PREF_NAME = "bcn_mapsforge_menu";
	static public final String MF_CATEGORY_KEY = "selected_mapsforge_category_id";
	static public final String TEXT_SCALE_KEY = "mapsforge_text_scale";
	static public final String SCALE_FACTOR_KEY = "mapsforge_scale_factor";

	static public final String LOG_TAG = MapsForgeStyleMenuActivity.class.getSimpleName();
	/**
	 * Category titles in the device language, filled by the background task and shown in the
	 * category spinner.
	 */
	private CharSequence[] entries;

	/**
	 * Layer ids, at the same index as their titles in entries; a spinner position is turned into
	 * an id through this array.
	 */
	private CharSequence[] values;


	private String language;
	private XmlRenderThemeStyleMenu styleMenu;

	private Spinner spinCategory;
	private ListView lvOverlays;
	private OverlayCheckAdapter overlayAdapter;
	private Spinner spinTextScale;
	private Spinner spinScaleFactor;
	private SharedPreferences preferences;
	/**
	 * Spinner index of the stored category; it stays 0 when the stored id is not among the visible
	 * layers.
	 */
	private int selectedPosition=0;
	private String previousLayerId =null;
	/**
	 * Each overlay id mapped to its stored flag as it was the first time its category was shown on
	 * this screen.
	 */
	private HashMap<String,Boolean> previousOverlayEnable;
	/**
	 * Set by either scale spinner when it writes a new value, so Back reports a change even when
	 * the layers are unchanged.
	 */
	private boolean scaleHasChange = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Theme must be done before setting content view */
		ThemeHelper.getInstance().setThemeDialog(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapsforge_stylemenu);
		spinCategory=findViewById(R.id.spin_mapsforge_categories);
		lvOverlays=findViewById(R.id.lv_mapsforge_overlays);
		spinTextScale=findViewById(R.id.spin_mapsforge_textscale);
		spinScaleFactor=findViewById(R.id.spin_mapsforge_scalefactor);
		// Mode 0 is MODE_PRIVATE; this file holds the selected category id and one boolean per
		// overlay id.
		preferences=getSharedPreferences(MAPSFORGEMENU_PREF_NAME,0);

		// show the name of the current map style
		String themeName = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences",Context.MODE_PRIVATE).getString("mapstyle_name", null);
		TextView tvStyleName = findViewById(R.id.tv_mapsforge_stylename);
		tvStyleName.setText(themeName);

		// May be null, and then no categories or overlays are loaded and Back can only report
		// scale changes.
		styleMenu= BCNSettings.mapsForgeThemeStyleMenu.get();
		language = Locale.getDefault().getLanguage();
		new LoadStyleMenuOptionTask().execute();
		spinCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Rebuilds the overlay list for the chosen category before its id is stored, using
				// values, which the background task fills.
				loadOverlays(position);
				saveSelectedCategory(position);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		/*On click of change style button, Map Style Explorer Activity will open*/
		Button btn_mfChange=findViewById(R.id.btn_mapsforge_changestyle);
		btn_mfChange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves this screen for the style explorer without calling setResult, so the
				// result stays the default.
				Intent intentOpenExplorer = new Intent(MapsForgeStyleMenuActivity.this, MapStyleExplorer.class);
				startActivity(intentOpenExplorer);
				finish();
			}
		});
		
		
		
		/* Remember the layer id selected on entry to detect changes on leaving */
		if(styleMenu!=null)
		{
			// Read before the task runs. If the stored id is no longer a visible layer, the task
			// later saves values[0] instead, and Back then reports a change.
			previousLayerId=preferences.getString(MF_CATEGORY_KEY, styleMenu.getDefaultValue());
		}

		final SharedPreferences defaultPreference = PreferenceManager
	            .getDefaultSharedPreferences(this);
		// String.valueOf gives a form such as "1.0" for 1.0f. An entry in the resource arrays only
		// matches if it is written the same way; with no match the spinner keeps its first item.
		final String strTextScale=String.valueOf(defaultPreference.getFloat(TEXT_SCALE_KEY, 1.0f));
		final String strScaleFactor=String.valueOf(defaultPreference.getFloat(SCALE_FACTOR_KEY, 1.0f));
		
		String textScale[]=getResources().getStringArray(R.array.text_scale_value);
		String scaleFactor[]=getResources().getStringArray(R.array.scale_factor_value);
		
		/* Loop through the string array and set the selected position of spinner */
		int scalePosition=0;
		for(String value:textScale)
		{
			if(value.equals(strTextScale))
			{
				spinTextScale.setSelection(scalePosition);
				break;
			}
			scalePosition++;
		}

		scalePosition=0;
		for(String value:scaleFactor)
		{
			if(value.equals(strScaleFactor))
			{
				spinScaleFactor.setSelection(scalePosition);
				break;
			}
			scalePosition++;
		}

		spinTextScale.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

				// The spinner items are numeric strings from the resource arrays and are parsed
				// back to a float here.
				final float value=Float.parseFloat(String.valueOf(parent.getItemAtPosition(position)));
				// The comparison is against the last stored value, so picking the entry value
				// again writes it back.
				if(defaultPreference.getFloat(TEXT_SCALE_KEY, 1.0f) != value)
				{
					SharedPreferences.Editor edit=defaultPreference.edit();
					edit.putFloat(TEXT_SCALE_KEY, value);
					edit.commit();
					scaleHasChange = true;
					BCNSettings.mapsforgeTextScale.set(value);
				}
				
			}
		});
		
		
		spinScaleFactor.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				final float value=Float.parseFloat(String.valueOf(parent.getItemAtPosition(position)));
				// Same pattern as the text scale: write and commit only on a real difference, then
				// update the live setting and mark the change.
				if(defaultPreference.getFloat(SCALE_FACTOR_KEY, 1.0f) != value)
				{
					SharedPreferences.Editor edit=defaultPreference.edit();
					edit.putFloat(SCALE_FACTOR_KEY, value);
					edit.commit();
					BCNSettings.mapsforgeScaleFactor.set(value);
					scaleHasChange = true;
					
				}
				
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is handled here; it always finishes the activity and consumes the key, and all
		// other keys go to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// 0 is RESULT_CANCELED and -1 is RESULT_OK, so the caller gets OK exactly when
			// something changed.
			int resultCode = 0;
			if(styleMenu!=null)
			{
				String currentLayerId=preferences.getString(MF_CATEGORY_KEY, styleMenu.getDefaultValue());
				if(!currentLayerId.equals(previousLayerId))
				{
					resultCode=-1;
				}
				if(previousOverlayEnable!=null)
				{
					// Overlays of every category shown are compared, each against its flag when
					// first loaded.
					for(Map.Entry<String, Boolean> entry:previousOverlayEnable.entrySet())
					{
						// The snapshot is also the default value, so an overlay that was never
						// written reads back equal and does not count as a change.
						if(preferences.getBoolean(entry.getKey(),
								entry.getValue()) != entry.getValue())
							resultCode=-1;
					}
				}
			}

			if (scaleHasChange)
				resultCode=-1;

			setResult(resultCode);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Save current selected category id in preferences
	 * @param position selected category position
	 */
	private void saveSelectedCategory(int position)
	{
		// Stores the layer id, not the position, so the choice still holds if the number or order
		// of visible layers changes.
		SharedPreferences.Editor edit=preferences.edit();
		edit.putString(MF_CATEGORY_KEY, String.valueOf(values[position]));
		edit.commit();
	}

	/**
	 * Load the overlays of the selected category in a ListView
	 * @param memorizedIndex selected category's index
	 */
	private void loadOverlays(int memorizedIndex)
	{
		if(styleMenu!=null)
		{
			String layerId=String.valueOf(values[memorizedIndex]);
			if(layerId==null && !styleMenu.getLayers().containsKey(layerId))
			{
				layerId=styleMenu.getLayer(styleMenu.getDefaultValue()).getId();
			}
			// Every overlay of the chosen layer is listed, visible or not, each with the layer's
			// own enabled flag as its default.
			List<XmlRenderThemeStyleLayer> overlays=styleMenu.getLayer(layerId).getOverlays();
			ArrayList<MapStyleOverlays> overlaysList=new ArrayList<>();
			// Snapshot of each overlay's stored flag when first loaded, compared against
			// preferences when leaving.
			if(previousOverlayEnable==null)
				previousOverlayEnable=new HashMap<>();
			for(XmlRenderThemeStyleLayer overlay : overlays)
			{
				overlaysList.add(new MapStyleOverlays(overlay.getId(), overlay.getTitle(language),
						overlay.isEnabled(), overlay.isVisible()));
				// Keeps the first snapshot only, so switching away from a category and back does
				// not hide toggles made in between.
				if(!previousOverlayEnable.containsKey(overlay.getId()))
					previousOverlayEnable.put(overlay.getId(), preferences.getBoolean(overlay.getId(), overlay.isEnabled()));
			}
			overlayAdapter = new OverlayCheckAdapter(overlaysList);
			lvOverlays.setAdapter(overlayAdapter);
			lvOverlays.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					OverlayCheckAdapter overlayCheckAdapter=(OverlayCheckAdapter) parent.getAdapter();					
					MapStyleOverlays item=(MapStyleOverlays) overlayCheckAdapter.getItem(position);
					String overlayId=item.getId();
					boolean currentValue=item.isEnable();
					// Toggles the stored flag, using the overlay's default when none is stored.
					// For example, an overlay enabled by default with no entry reads true, and
					// false is saved.
					currentValue=!preferences.getBoolean(overlayId, currentValue);
					SharedPreferences.Editor edit=preferences.edit();
					edit.putBoolean(overlayId, currentValue);
					edit.commit();
					// Redraws the rows, so getView reads the preference again and the checkbox
					// shows the new flag.
					overlayCheckAdapter.notifyDataSetChanged();
				}
			});
			
			
		}
	}

	/**
	 * Load styling levels and sublevels asynchronously
	 */

	private class LoadStyleMenuOptionTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... param) {
			// With no style menu, entries and values stay null and onPostExecute skips the
			// spinner.
			if(styleMenu!=null)
			{
				Map<String, XmlRenderThemeStyleLayer> layers = styleMenu.getLayers();
				int visibleLayers = 0;
				// First pass counts visible layers to size the arrays; for example, 5 layers with
				// 3 visible give arrays of length 3, filled in the same map order by the second
				// pass.
				for (XmlRenderThemeStyleLayer layer : layers.values()) {
					if (layer.isVisible()) {
						visibleLayers += 1;
					}
				}
				// create the list entries
				entries = new CharSequence[visibleLayers];
				values = new CharSequence[visibleLayers];
				int counter = 0;
				for (XmlRenderThemeStyleLayer layer : layers.values()) {
					if (layer.isVisible()) {
						entries[counter] = layer.getTitle(language);
						values[counter] = layer.getId();
						counter += 1;
					}
				}

				/* Set previous selected spinner item position as default value */
				String id=preferences.getString(MF_CATEGORY_KEY, styleMenu.getDefaultValue());

				// Finds the index whose id equals the stored one (or the menu default). If several
				// match, the last one is kept.
				int spinIndex=0;
				for(CharSequence categoryId : values)
				{
					if(id.equals(categoryId))
					{
						selectedPosition=spinIndex;
					}
					spinIndex++;
				}

			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user cannot work with the screen until onPostExecute
			// dismisses it.
			progressDialog=new ProgressDialog(MapsForgeStyleMenuActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(getString(R.string.loading_colon));
			progressDialog.setMessage(getString(R.string.please_wait_loading_overlays));
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(styleMenu!=null)
			{
				/* Set adapter for mapsforge theme categories to spinner */
				ArrayAdapter<CharSequence> catAdapter=new ArrayAdapter<>(MapsForgeStyleMenuActivity.this, android.R.layout.simple_spinner_item, entries);
				catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinCategory.setAdapter(catAdapter);
				
				// Selects the stored category, then loads its overlays and stores its id. With a
				// stale stored id this writes values[0].
				spinCategory.setSelection(selectedPosition);

				loadOverlays(selectedPosition);
				saveSelectedCategory(selectedPosition);
			}
			if(progressDialog!=null)
				progressDialog.dismiss();
		}
		
	}
	
	/**
	 * Shows one checkbox row per overlay. The checked state comes from the preference at draw
	 * time, not from the list items.
	 */
	private class OverlayCheckAdapter extends BaseAdapter {


		ArrayList<MapStyleOverlays> mList;
		private final LayoutInflater inflater;
		private SharedPreferences pref;
		private boolean hasChanges=false;
		List<XmlRenderThemeStyleLayer> mOverlays;

		public OverlayCheckAdapter(ArrayList<MapStyleOverlays> overlays)
		{
			mList=overlays;
			// Takes the inflater and the preferences file from the enclosing activity; this is the
			// same file the click handler writes to.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pref=MapsForgeStyleMenuActivity.this.getSharedPreferences(MAPSFORGEMENU_PREF_NAME, 0);
		}
		
		@Override
		public int getCount() {

			return mList.size();
		}

		@Override
		public Object getItem(int position) {

			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Positions serve as ids, because the list is rebuilt whenever the category changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHandler vh;
			// A recycled row reuses the views cached in its tag, so each row is inflated and
			// looked up only once.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_checklist_item, null);
				vh = new ViewHandler();
				vh.tvTitle = convertView.findViewById(R.id.tv_list_item_title);
				vh.chkEnable = convertView.findViewById(R.id.chk_list_item_checkbox);
				convertView.setTag(vh);
			} else {
				vh = (ViewHandler) convertView.getTag();
			}
			MapStyleOverlays overlays=mList.get(position);
			String id=overlays.getId();
			boolean defaultValue=overlays.isEnable();
			// Falls back to the overlay's default enabled flag until the user has toggled it once.
			boolean isEnable=pref.getBoolean(id, defaultValue);
			vh.tvTitle.setText(overlays.getName());
			vh.chkEnable.setChecked(isEnable);
			return convertView;
			
		}
		
	}
	
	/**
	 * Holds a row's title and checkbox, stored as the row's tag so findViewById is not repeated
	 * when the row is recycled.
	 */
	private static class ViewHandler
	{
		TextView tvTitle;
		CheckBox chkEnable;
	}
}

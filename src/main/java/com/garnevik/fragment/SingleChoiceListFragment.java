/*
 * Shows a list of choices, each a map with a primary and an optional secondary text, and reports
 * user actions to the host activity through SingleChoiceListFragmentListener. Tapping a row sends
 * its primary text to onListItemClicked without changing the radio selection. Tapping a row's
 * radio button stores that row as selectedIndex, sends its primary text to onListItemChosen, and
 * redraws the list so only that button is checked. The host must implement the listener, which
 * onAttach checks, and must call setAdapter to supply the choices.
 */
package com.garnevik.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.garnevik.backcountrynavigator.library.R;

import java.util.HashMap;
import java.util.List;

public class SingleChoiceListFragment extends ListFragment {
	private SingleChoiceListFragmentListener listener;
	private ListView listView;
	
	/**
	 * Adapter position of the checked radio button, or -1 when none; rows compare their position
	 * against it while binding.
	 */
	private int selectedIndex = -1;
	/**
	 * Primary text of the row last chosen by its radio button.
	 */
	private String selectedText;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        listener = (SingleChoiceListFragmentListener) activity;
	    } catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SingleChoiceListFragmentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.single_choice_list, null);
		
		return view;
	}
	
	@Override 
	public void onResume() {
		// getListView needs the view built in onCreateView, so the click listener is installed on
		// resume rather than earlier.
		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the text from the tapped row's view, not from the choices list.
				String text = (String) ((TextView) view.findViewById(R.id.primary_text)).getText();
				listener.onListItemClicked(text);
			}
		});
		super.onResume();
	}
	
	/** 
	 * Set the list view adapter
	 * @param choices			List of HashMap<String, String> choices:
	 * 								- KEY_PRIMARY_TEXT (mandatory) the primary title of the list item
	 * 								- KEY_SECONDARY_TEXT (optional) secondary title of the list item
	 */
	public void setAdapter(List<HashMap<String, String>> choices){
		// Replacing the adapter keeps selectedIndex, so the same position stays checked in the new
		// list.
		setListAdapter(new CustomAdapter(choices));
	}

    public interface SingleChoiceListFragmentListener {
		/**
		 * Called with the text of the clicked list item
		 */
		void onListItemClicked(String text);

		/**
		 * Called with the text for the selected radio button
		 */
		void onListItemChosen(String text);
	}
    
    private class CustomAdapter extends BaseAdapter {
    	
    	List<HashMap<String, String>> choices;
    	
    	public CustomAdapter(List<HashMap<String, String>> choices2){
    		choices = choices2;
    	}
    	
    	public int getCount() {
    		return choices.size();
    	}
    	
    	public Object getItem(int position) {
    		return choices.get(position);
    	}
    	
    	public long getItemId(int position) {
    		// Positions double as ids.
    		return position;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		CustomViewHolder viewHolder;
    		View row = convertView;
    		// A new row is inflated only when no recycled view is offered; otherwise the holder is
    		// taken from the recycled view's tag.
    		if (row == null) {
    			viewHolder = new CustomViewHolder();
    			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			row = inflater.inflate(R.layout.single_choice_list_item, parent, false);
    			viewHolder.text = (TextView) row.findViewById(R.id.primary_text);
    			viewHolder.secondaryText = (TextView) row.findViewById(R.id.secondary_text);
    			viewHolder.radioButton = (RadioButton) row.findViewById(R.id.radio_button);
    			row.setTag(viewHolder);
    		} else {
    			viewHolder = (CustomViewHolder) convertView.getTag();
    		}
    		
    		HashMap<String, String> choiceDetails = choices.get(position);
    		
    		viewHolder.text.setText(choiceDetails.get("KEY_PRIMARY_TEXT"));
    		// The secondary text is made visible only when that key is present. Otherwise it is
    		// cleared and hidden, because recycled rows keep the previous item's text.
    		if (choiceDetails.get("KEY_SECONDARY_TEXT") != null) {
    			viewHolder.secondaryText.setText(choiceDetails.get("KEY_SECONDARY_TEXT"));
    			viewHolder.secondaryText.setVisibility(View.VISIBLE);
        	} else {
    			viewHolder.secondaryText.setText(null);
    			viewHolder.secondaryText.setVisibility(View.GONE);
        	}

    		// Rebinding a recycled row must set the check state explicitly, or it keeps the
    		// previous item's state.
    		viewHolder.radioButton.setChecked(selectedIndex == position ? true : false);
    		
    		viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same conversion as a visible-child index: with first visible 3, one header
					// and position 4, the offset is 2 and the child index is 2.
					selectedIndex = listView.getPositionForView(v);
					int offset = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
					int visiblePosition = selectedIndex - offset;
					if( (listView.getFirstVisiblePosition() < visiblePosition) && (visiblePosition < listView.getLastVisiblePosition())){
						Log.d("SINGLE_CHOICE_LIST_FRAGMENT", "Unable to get view for desired index, because it's not being displayed");
					}
					
				    View child = listView.getChildAt(visiblePosition);
				    TextView t = (TextView) child.findViewById(R.id.primary_text);
				    selectedText = (String) t.getText();
					// The host is told first, then notifyDataSetChanged rebinds the rows so the
					// earlier selection is unchecked.
					listener.onListItemChosen(selectedText);
				    notifyDataSetChanged();
				}
    		});
    		return row;
    	}
        
    	private	class CustomViewHolder {
    		TextView text;
    		TextView secondaryText;
    		RadioButton radioButton;
    	}
	}
}

/*
 * Supplies URL suggestions from history to a filtering widget. HistoryFilter queries History with
 * its constraint and keeps the URL substring hits ordered shortest first. publishResults then
 * swaps them into results, which getCount, getItem and getView read instead of the empty array
 * given to ArrayAdapter.
 */
package com.wellato.steel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<Bookmark> {

	static final String TAG = "br-history";
	
	History _history;
	Steel _main;
	ArrayList<Bookmark> results;
	/**
	 * Lets the inner filter reach this adapter to call notifyDataSetChanged.
	 */
	HistoryAdapter _adapter = this;
	
	public HistoryAdapter(Steel main, int viewId, History history) {
		super(main, viewId, new Bookmark[0]);
		_history = history;
		_main = main;
	}
	
	 @Override
     public int getCount() {
         // results is null until a filter has published, and again after a null constraint, so the
         // count is 0 then.
         return results == null ? 0 : results.size();
     }

     @Override
     public Bookmark getItem(int pos) {
         return results.get(pos);
     }
     
     @Override
     public Filter getFilter() {
         return new HistoryFilter();
     }
     
     @Override 
     public View getView(int position, View view, ViewGroup parent) {
    	 if (view == null) {
             LayoutInflater inflater = _main.getLayoutInflater();
             view = inflater.inflate(R.layout.bm_entry, null);
     	}
     	// Recycled views get the same setup each time: only the URL is shown and the home icon is
     	// hidden.
     	view.setBackgroundResource(android.R.drawable.list_selector_background);
     	TextView title = (TextView) view.findViewById(R.id.bme_title);
		ImageView home = (ImageView) view.findViewById(R.id.bme_home);
     	 
		home.setVisibility(View.GONE);
     	 title.setText(results.get(position).getURL());
     	 
     	return view;
     }
	
	class HistoryFilter extends Filter {
		
	     @Override 
	     public CharSequence convertResultToString(Object result) {
	    	 Bookmark item = (Bookmark)result;
	    	 return item.getURL();
	     }
	     
	     @Override
	     protected FilterResults performFiltering(CharSequence constraint) {
	    	if (constraint != null) {
	    		String ftext = constraint.toString();
	    		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
	    		for(Bookmark item: _history.getMatches(ftext)) {
	    			// Re-checks each hit with indexOf, which matches the text exactly, case
	    			// included, whatever the query's LIKE also let through.
	    			if (item.getURL().indexOf(ftext) != -1 ) {
	    				insertSort(item, list);
	    			}
	    		}
	    		FilterResults results = new FilterResults();
	    		results.count = list.size();
	    		results.values = list;
	    		return results;
	    	}
	    	else {
	    		return null;
	    	}
	     }
	     
	     // Inserts keeping the list ordered by URL length, shortest first.
	     private void insertSort(Bookmark bm, ArrayList<Bookmark> list) {
	    	 int len = bm.getURL().length();
	    	 int index = 0;
	    	 // Using <= places a new entry after all entries of equal length, so equal-length URLs
	    	 // keep the query's newest-visit-first order; for example, inserting a 12-character
	    	 // URL into lengths 10, 12, 15 puts it at index 2.
	    	 while (index < list.size() && list.get(index).getURL().length() <= len) {
	    		 index++;
	    	 }
	    	 list.add(index, bm);
		}

		@Override 
	     protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results != null) {
				HistoryAdapter.this.results = (ArrayList<Bookmark>)results.values;
			}
			else { 
				HistoryAdapter.this.results = null;
			}
			// Notifies in both cases, so a cleared list also refreshes the view.
			_adapter.notifyDataSetChanged();
	    }
	}

}

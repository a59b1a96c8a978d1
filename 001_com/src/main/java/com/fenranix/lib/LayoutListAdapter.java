/*
 * ListView adapter whose rows are ready-made LinearLayouts kept in a list. getView returns the
 * stored layout itself and ignores convertView, and each item id is that layout's view id.
 */
package com.fenranix.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LayoutListAdapter extends BaseAdapter {

	List<LinearLayout> items = new ArrayList<LinearLayout>();
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = items.get(position);
		return ll;
	}

	public void add(LinearLayout ll){
		items.add(ll);
	}
	
	public void clear(){
		// Replaces the list instead of emptying it; the adapter does not call notifyDataSetChanged
		// itself.
		items = new ArrayList<LinearLayout>();
	}
	
	
	
}

/*
 * Supplies one TextView per tag string for an adapter-backed widget, using the position as the
 * item id and rewriting the text of each recycled view on every getView call.
 */
package com.dalvonix.taylorswiftwallpapers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonix.taylorswiftwallpapers.R;

import java.util.ArrayList;

/**
 * One item per category section, in the order of the category list's groups.
 */
public class MyGalleryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> tags;

	public MyGalleryAdapter(Context context, ArrayList<String> tags) {
		this.context = context;
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires the root of gallery_item to be a TextView, and any convertView handed
		// back must come from that same layout.
		TextView view = (TextView) (convertView == null ? View.inflate(context, R.layout.gallery_item, null) : convertView);
		view.setText(tags.get(position));
		return view;
	}
}

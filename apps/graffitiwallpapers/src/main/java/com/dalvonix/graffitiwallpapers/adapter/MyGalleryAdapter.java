/*
 * Supplies one text view per section name, reusing a recycled view when one is passed and
 * inflating gallery_item otherwise.
 */
package com.dalvonix.graffitiwallpapers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonix.graffitiwallpapers.R;

import java.util.ArrayList;

/**
 * The section names across the top of the category screen.
 */
public class MyGalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> categoryTag;

	public MyGalleryAdapter(Context context, ArrayList<String> categoryTag) {
		this.context = context;
		this.categoryTag = categoryTag;
	}

	@Override
	public int getCount() {
		return categoryTag.size();
	}

	@Override
	public Object getItem(int position) {
		return categoryTag.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gallery_item, null);
		}
		((TextView) convertView).setText(categoryTag.get(position));
		return convertView;
	}
}

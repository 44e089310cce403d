/*
 * Supplies one text item per section tag, with item i showing tag i. If it is built from the same
 * list as the category adapter, item positions line up with group positions there.
 */
package com.dalvonix.animewallpapers.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonix.animewallpapers.R;

import java.util.ArrayList;

/**
 * Section strip above the category list: item i is section tag i.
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
		// The cast assumes the gallery_item layout's root view is a TextView; a recycled view is
		// reused and only its text is replaced.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) View.inflate(context, R.layout.gallery_item, null);
		}
		view.setText(categoryTag.get(position));
		return view;
	}
}

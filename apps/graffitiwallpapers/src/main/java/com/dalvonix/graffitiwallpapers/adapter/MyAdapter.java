/*
 * Builds the rows of an expandable list from two lists that share one index: entry i of
 * categoryTag labels group i, and entry i of categoryChild holds that group's rows. Counts, items
 * and views all read these lists directly on each call. Each view method reuses a recycled view
 * when one is passed and inflates a new one only when it is null.
 */
package com.dalvonix.graffitiwallpapers.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.graffitiwallpapers.R;
import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;

import java.util.ArrayList;

/**
 * The category list: one group per section tag, its sources as children. It reads the lists it
 * is given as they are, so later additions show after notifyDataSetChanged.
 */
public class MyAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<String> categoryTag;
	/**
	 * Needs at least as many entries as categoryTag, since the group count comes from the tags
	 * alone; a group with no matching child list throws when its children are counted.
	 */
	private ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	public MyAdapter(Context context, ArrayList<String> categoryTag,
			ArrayList<ArrayList<DalvonixCategory>> categoryChild) {
		this.context = context;
		this.categoryTag = categoryTag;
		this.categoryChild = categoryChild;
	}

	@Override
	public int getGroupCount() {
		return categoryTag.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return categoryChild.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categoryTag.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return categoryChild.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are only positions, so child 0 of group 0 and child 0 of group 1 both get 0;
	 * hasStableIds returning false keeps the list from relying on them.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorygroup, null);
		}
		TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
		grouptext.setText(categoryTag.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled row still shows its old icon and title, so both are set on every call below.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorychild, null);
		}
		DalvonixCategory ac = categoryChild.get(groupPosition).get(childPosition);
		ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
		TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
		Bitmap bitmap = ac.getBitmap();
		// Favorites and History have no cover; sources show a plain icon until theirs loads.
		if (bitmap != null) {
			child_icon.setImageBitmap(bitmap);
		} else if ("Favorites".equals(ac.getTitle())) {
			child_icon.setImageResource(R.drawable.star_on);
		} else {
			child_icon.setImageResource(R.drawable.directory);
		}
		child_text.setText(ac.getTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}

/*
 * Feeds an ExpandableListView from two parallel lists: group labels, and at the same index the
 * categories listed under that label. Every count, lookup and view call indexes both lists with
 * one group position, so the lists must stay the same length and in the same order. Row views are
 * inflated once and then reused, with their text and icon rewritten on each call.
 */
package com.dalvonix.taylorswiftwallpapers.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.taylorswiftwallpapers.R;
import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;

import java.util.ArrayList;

/**
 * Category list: group i is groups.get(i), its children children.get(i), in the order the child
 * click listener reads them back.
 */
public class MyAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<String> groups;
	private ArrayList<ArrayList<DalvonixCategory>> children;

	/**
	 * Keeps references to the caller's lists rather than copies, so later changes to those lists
	 * are what the adapter reads.
	 */
	public MyAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<DalvonixCategory>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws IndexOutOfBoundsException when children has fewer entries than groups.
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; for example, the first child of group 0 and the first
		// child of group 1 both get id 0. Because hasStableIds returns false, these ids are not
		// promised to survive data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflation runs only for a fresh row. A reused convertView keeps its old text, so
			// setText below must run on every call.
			convertView = View.inflate(context, R.layout.categorygroup, null);
		}
		((TextView) convertView.findViewById(R.id.grouptext)).setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.categorychild, null);
		}
		DalvonixCategory category = children.get(groupPosition).get(childPosition);
		ImageView icon = (ImageView) convertView.findViewById(R.id.child_icon);
		// A null bitmap falls through to the default list icon, so categories whose bitmap was
		// never set still render.
		Bitmap bitmap = category.getBitmap();
		// Favorites and History have no cover.
		if (bitmap == null) {
			icon.setImageResource(R.drawable.list_icon);
		} else {
			icon.setImageBitmap(bitmap);
		}
		((TextView) convertView.findViewById(R.id.child_text)).setText(category.getTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}

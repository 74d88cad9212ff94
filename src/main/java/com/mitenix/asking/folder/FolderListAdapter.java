/*
 * Supplies rows for an expandable list of groups with their children, taken from lists of maps.
 * Each row takes its title from the map's "name" entry and shows a fixed description and a fixed
 * icon with rounded corners. Item ids are list positions, not stable ids.
 */
package com.mitenix.asking.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.R;

import java.util.List;
import java.util.Map;

public class FolderListAdapter extends BaseExpandableListAdapter {
    public Context context;
    List<Map<String, Object>> groups;
	/**
	 * children.get(i) must hold the rows for groups.get(i); a group without a matching entry
	 * throws when it is expanded or counted.
	 */
	public List<List<Map<String, Object>>> children;

	/**
	 * This holds the same context passed to the constructor; it is used only to get the inflater.
	 */
	private Context appContext;

    // constructor
    public FolderListAdapter(Context context, List<Map<String, Object>> groups, List<List<Map<String, Object>>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;

        appContext = context;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition);
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Map<String, Object> item = (Map<String, Object>)getChild(groupPosition, childPosition);
        final String itemName = (String)item.get("name");
        LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout itemView;
        // A recycled view is reused only if it is a LinearLayout; otherwise a new row is inflated.
        if (convertView == null || !(convertView instanceof LinearLayout )) {
        	itemView = (LinearLayout)inflater.inflate(R.layout.list_child_item, null);
        } else {
        	itemView = (LinearLayout)convertView;
        }
        // The row layouts must contain android.R.id.text1, text2 and icon, or these lookups return
        // null.
        TextView itemNameLbl = (TextView)itemView.findViewById(android.R.id.text1);
        itemNameLbl.setText(itemName);
        TextView descriptionLbl = (TextView)itemView.findViewById(android.R.id.text2);
        descriptionLbl.setText(context.getResources().getString(R.string.template));
        
        ImageView iconImage = (ImageView)itemView.findViewById(android.R.id.icon);
        // The bitmap is decoded and rounded again on every bind.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_survey);
        int height = bitmap.getHeight();
        // The corner radius is one eighth of the bitmap height, e.g. 96 px high gives 12 px
        // corners.
        int cornerSize = height / 8;
        bitmap = ImageUtils.roundCorners(bitmap, cornerSize);
        iconImage.setImageBitmap(bitmap);
        
        return itemView;
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(groupPosition).size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }
    
    @Override
    public int getGroupCount() {
        return this.groups.size();
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which matches hasStableIds returning false.
        return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Map<String, Object> item = this.groups.get(groupPosition);
        final String itemName = (String)item.get("name");
        LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout itemView;
        if (convertView == null || !(convertView instanceof LinearLayout )) {
            itemView = (LinearLayout)inflater.inflate(R.layout.list_group_item, null);
        } else {
        	itemView = (LinearLayout)convertView;
        }
        TextView itemNameLbl = (TextView)itemView.findViewById(android.R.id.text1);
        itemNameLbl.setText(itemName);
        TextView descriptionLbl = (TextView)itemView.findViewById(android.R.id.text2);
        descriptionLbl.setText(context.getResources().getString(R.string.template_folder));
        
        ImageView iconImage = (ImageView)itemView.findViewById(android.R.id.icon);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.template_folder);
        int height = bitmap.getHeight();
        int cornerSize = height / 8;
        bitmap = ImageUtils.roundCorners(bitmap, cornerSize);
        iconImage.setImageBitmap(bitmap);
        
        return itemView;
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so child clicks reach the list's child-click listener.
        return true;
    }
}

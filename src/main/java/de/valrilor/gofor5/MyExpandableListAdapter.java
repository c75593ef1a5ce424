/*
 * Feeds an ExpandableListView with help content held entirely as string resource ids: one title id
 * per group, and for each child an int array whose length picks the row form. A child with one id
 * is a single text row, and any other length is a two-column table row that shows ids 0 and 1.
 * Group and child rows are inflated once, given a holder in their tag, and refilled on reuse. Only
 * the child count of a recycled row decides whether it can be reused for the current entry.
 */
package de.valrilor.gofor5;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_TABELLE = 2;

    /**
     * Indexed [group][child][column]; each innermost value is passed to setText as a string
     * resource id, so it must be a valid resource id.
     */
    private int[][][] childData;
    private int[] groupTitleResIds;
    private LayoutInflater inflater;


    public MyExpandableListAdapter(LayoutInflater inflater, int[] groupTitleResIds, int[][][] childData) {
        this.inflater = inflater;
        this.groupTitleResIds = groupTitleResIds;
        this.childData = childData;
    }


    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        View myView = convertView;


        if (myView == null) {
            myView = inflater.inflate(R.layout.help_group, parent, false);
            OneViewHolder viewHolder = new OneViewHolder();
            viewHolder.tvText = myView.findViewById(R.id.tvHelpListTitle);
            myView.setTag(viewHolder);
        }

        OneViewHolder myHolder = (OneViewHolder) myView.getTag();

        // The group's title id is resolved through the parent's context; groupPosition must be
        // below groupTitleResIds.length.
        myHolder.tvText.setText(parent.getContext().getString(groupTitleResIds[groupPosition]));

        return myView;
    }


    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        // the number of entries decides whether we have a simple child or a child of class Tabelle
        int type = childData[groupPosition][childPosition].length;

        View childView = convertView;

        // A recycled row is reused only when its root has as many children as the entry has ids;
        // e.g. a text row offered for a two-id entry is replaced by a freshly inflated table row.
        // The cast assumes every convertView is a ViewGroup.
        if ((childView == null) || (((ViewGroup) childView).getChildCount() != type)) {
            if (type == 1) {
                // we have only a textview
                childView = inflater.inflate(R.layout.help_child, parent, false);
                OneViewHolder viewHolder = new OneViewHolder();
                viewHolder.tvText = childView.findViewById(R.id.tvHelpListText1);
                childView.setTag(viewHolder);
            } else {
                childView = inflater.inflate(R.layout.help_child_table, parent, false);
                TwoViewsHolder viewHolder = new TwoViewsHolder();
                viewHolder.tvText1 = childView.findViewById(R.id.tvHelpListText1);
                viewHolder.tvText2 = childView.findViewById(R.id.tvHelpListText2);
                childView.setTag(viewHolder);
            }
        }

        if (type == 1) {
            OneViewHolder myHolder = (OneViewHolder) childView.getTag();
            myHolder.tvText.setText(childData[groupPosition][childPosition][0]);
        } else {
            // table
            TwoViewsHolder myHolder = (TwoViewsHolder) childView.getTag();
            // Entries longer than two ids show only their first two.
            myHolder.tvText1.setText(childData[groupPosition][childPosition][0]);
            myHolder.tvText2.setText(childData[groupPosition][childPosition][1]);
        }

        return childView;
    }

    // children cannot be clicked
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }


    public int getChildTypeCount() {
        // textview or table
        return 2;
    }

    public int getGroupCount() {
        return groupTitleResIds.length;
    }

    public int getChildrenCount(final int groupPosition) {
        // The child count is the length of the group's array, so an empty inner array gives a
        // group that expands to nothing.
        return childData[groupPosition].length;
    }

    public Object getGroup(final int groupPosition) {
        return groupTitleResIds[groupPosition];
    }

    public Object getChild(final int groupPosition, final int childPosition) {
        return childData[groupPosition][childPosition];
    }

    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, final int childPosition) {
        // E.g. group 2, child 3 gives 23.
        return groupPosition * 10 + childPosition;
    }

    // the IDs are not stable
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Viewholder for a Textview only
     */
    static class OneViewHolder {
        TextView tvText;
    }


    /**
     * Viewholder for childs of type Tabelle
     */
    static class TwoViewsHolder {
        TextView tvText1;
        TextView tvText2;
    }
}

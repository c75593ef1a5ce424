/*
 * Shows the game rules as an expandable list: onCreateView inflates the layout and keeps the list
 * view in a field, then fillList builds tables of group and child string resource ids and sets an
 * adapter built from them on that list.
 */
package de.valrilor.gofor5;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * {@link Fragment} subclass to show the rules help.
 */
public class FragmentHelpRules extends Fragment {

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_help_rules, container, false);
    // Must be assigned before fillList runs, because fillList sets the adapter on this view.
    lvContent = v.findViewById(R.id.expandableListForRules);

    fillList(inflater);

    return v;
  }

  private ExpandableListView lvContent;

  private void fillList(LayoutInflater inflater) {
    // Initialisieren
    final int cGroupMoves = 0;
    final int cGroupPreview = 1;
    final int cGroupPoints = 2;
    final int cGroupNewItems = 3;
    final int cGroupGameOver = 4;
    // The order must match the cGroup constants above, since those constants index childData in
    // step with these titles.
    final int[] groupTitleResIds  // for each group
        = new int[] { R.string.sRulesMoves, R.string.sRulesPreview, R.string.sRulesPoints, R.string.sRulesNewItems,
            R.string.sRulesGameOver };
    // One entry per group title; each child is itself an array of string ids, so one child can
    // carry several texts, as the points rows with an A and a B part do.
    final int[][][] childData = new int[groupTitleResIds.length][][];

    childData[cGroupMoves] = new int[][] // string resource id's
        {
            new int[] { R.string.sRulesMove1 },
            new int[] { R.string.sRulesMove2 },
        };
    childData[cGroupPreview] = new int[][] // string resource id's
        {
            new int[] { R.string.sRulesPreview1 },
        };
    childData[cGroupPoints] = new int[][] // string resource id's
        {
            new int[] { R.string.sRulesPointsGeneral },
            new int[] { R.string.sRulesPointsFiveA, R.string.sRulesPointsFiveB },
            new int[] { R.string.sRulesPointsSevenA, R.string.sRulesPointsSevenB },
            new int[] { R.string.sRulesPointsNineA, R.string.sRulesPointsNineB },
        };
    childData[cGroupNewItems] = new int[][] // string resource id's
        {
            new int[] { R.string.sRulesNewItems1 },
            new int[] { R.string.sRulesNewItems2 },
            new int[] { R.string.sRulesNewItems3 },
            new int[] { R.string.sRulesNewItems4 },
        };
    childData[cGroupGameOver] = new int[][] // string resource id's
        {
            new int[] { R.string.sRulesGameOverText },
        };

    // The inflater that built this view is passed to the adapter along with both id tables.
    final MyExpandableListAdapter adapter = new MyExpandableListAdapter(inflater, groupTitleResIds, childData);
    lvContent.setAdapter(adapter);

  }
}

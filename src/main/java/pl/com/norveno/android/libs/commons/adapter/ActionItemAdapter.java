/*
 * Shows a list of ActionItem entries as text rows with optional left icons, using the platform
 * select_dialog_item layout. The adapter keeps its own list and overrides getItem and getCount to
 * read from it, so rows never come from the ArrayAdapter's internal storage. When an emptyListRes
 * message id is given and the list is empty, it reports and draws a single placeholder row
 * instead, holding a spinning progress bar and that message. updateActionItems swaps in a new list
 * and notifies observers so the attached view redraws.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionItemAdapter extends ArrayAdapter<ActionItem> {
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6;

    private List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private final LayoutInflater layoutInflater;
    private final Resources resources;

    private final Integer emptyListRes;

    public ActionItemAdapter(Context context, List<ActionItem> actionItems, Integer emptyListRes) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.actionItems = actionItems;
        resources = context.getResources();
        this.emptyListRes = emptyListRes;
    }

    @Override
    public ActionItem getItem(int position) {
        return actionItems.get(position);
    }

    @Override
    public int getCount() {
        // With an empty list and a message id, one placeholder row is reported so the spinner row
        // shows; with a null id, an empty list gives zero rows.
        return emptyListRes != null && actionItems.size() == 0 ? 1 : actionItems.size();
    }

    public void updateActionItems(List<ActionItem> actionItems) {
        this.actionItems = actionItems;
        if(emptyListRes != null && actionItems.size() == 0) super.clear();
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if(emptyListRes != null && actionItems.size() == 0) {
            // Placeholder row: spinner with the empty-list message
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            LinearLayout llv = new LinearLayout(getContext());
            v = llv;
            llv.setGravity(Gravity.CENTER);
            llv.setLayoutParams(params);
            llv.setOrientation(LinearLayout.HORIZONTAL);
            ProgressBar pb = new ProgressBar(getContext());
            pb.setIndeterminate(true);
            llv.addView(pb);
            TextView tv = new TextView(getContext());
            tv.setText(emptyListRes.intValue());
            llv.addView(tv);
        } else {
            v = layoutInflater.inflate(android.R.layout.select_dialog_item, parent, false);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            ActionItem actionItem = getItem(position);
            // An imageResource of -1 means no icon; any other value is set as the left compound
            // drawable.
            if (actionItem.imageResource != -1) {
                tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
            }
            tv.setText(actionItem.titleResource);
            // Converts 6 dip to pixels rounded to the nearest whole pixel: at density 2.0,
            // 6*2.0+0.5 = 12.5, which truncates to 12; at density 1.5 it gives 9.
            int paddingPx = (int) (COMPOUND_DRAWABLE_PADDING_DIP * resources.getDisplayMetrics().density + 0.5f);
            tv.setCompoundDrawablePadding(paddingPx);
        }
        return v;
   }

}

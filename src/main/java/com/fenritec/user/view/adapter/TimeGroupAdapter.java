/*
 * Feeds an expandable list of TimeGroup parents with TimeSlot children into the expandable
 * RecyclerView library. The library's create and bind callbacks forward to public helpers, which
 * inflate group and slot rows and set their margins. Each slot row is tagged with its parent and
 * child positions as "p=c". One shared click listener parses that tag back, looks the slot up in
 * the group list handed to the library, and passes the child index and the slot to the
 * OnSlotClickListener. The date given at construction is used to format every slot's times.
 */
package com.fenritec.user.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenritec.user.R;
import com.fenritec.user.vo.TimeGroup;
import com.fenritec.user.vo.TimeSlot;

import java.util.List;

public class TimeGroupAdapter extends com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter {

    private Context context;
    private List<TimeGroup> timeGroups;

    private LayoutInflater inflater;
    private OnSlotClickListener slotListener;

    private String date;

    public TimeGroupAdapter(Context context, List<TimeGroup> groupModels, OnSlotClickListener listener, String date) {
        // The same list goes to the library, which builds its rows from it, and is kept here for
        // click lookups, so both work from the same groups.
        super(groupModels);
        this.context = context;
        this.timeGroups = groupModels;
        inflater = LayoutInflater.from(context);
        this.slotListener = listener;
        this.date = date;
    }

    @Override
    public TimeGroupViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ChildViewHolder childViewHolder, int parentPosition, int childPosition, Object child) {
        bindSlotViewHolder((TimeSlotViewHolder) childViewHolder, parentPosition, childPosition, (TimeSlot) child);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ParentViewHolder parentViewHolder, int position, com.bignerdranch.expandablerecyclerview.model.Parent groupItem) {
        bindGroupViewHolder((TimeGroupViewHolder) parentViewHolder, position, (TimeGroup) groupItem);
    }

    @Override
    public TimeSlotViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createSlotViewHolder(parent, viewType);
    }

    public TimeGroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.time_group_item, parent, false);
        return new TimeGroupViewHolder(view);
    }

    public TimeSlotViewHolder createSlotViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.time_slot_item, parent, false);
        return new TimeSlotViewHolder(view);
    }

    public void bindGroupViewHolder(TimeGroupViewHolder parentViewHolder, int position, TimeGroup group) {

        // The card's existing params object is edited in place and set back; the cast holds only
        // while the card's params are RecyclerView.LayoutParams, that is, while the card is the
        // row's root view.
        parentViewHolder.layoutParams = (RecyclerView.LayoutParams) parentViewHolder.cardView.getLayoutParams();

        // The first group sits flush at the top and the others get a 4 dp gap; both branches set
        // the margin because holders are recycled.
        if (position == 0) {
            parentViewHolder.layoutParams.topMargin = TimeGroupAdapter.dpToPx(0, context);
        } else {
            parentViewHolder.layoutParams.topMargin = TimeGroupAdapter.dpToPx(4, context);
        }

        parentViewHolder.cardView.setLayoutParams(parentViewHolder.layoutParams);

        parentViewHolder.bindTitle(group);
    }

    public static int dpToPx(final int dp, final Context context){
        // Rounds to the nearest pixel for positive values: 4 dp at density 2.75 gives 4 * 2.75 +
        // 0.5 = 11.5, which is cast to 11.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void bindSlotViewHolder(TimeSlotViewHolder childViewHolder, int parentPosition, int childPosition, TimeSlot timeSlot) {

        childViewHolder.layoutParams = (RecyclerView.LayoutParams) childViewHolder.slotParent.getLayoutParams();

        childViewHolder.layoutParams.leftMargin = dpToPx(2, context);
        childViewHolder.layoutParams.rightMargin = dpToPx(2, context);

        if (childPosition == 0) {
            // The first slot is pulled up 3 dp toward its group card. The int cast truncates
            // toward zero, so at density 2 this gives -6 + 0.5 = -5.5, which becomes -5 px.
            childViewHolder.layoutParams.topMargin = dpToPx(-3, context);
        } else {
            childViewHolder.layoutParams.topMargin = dpToPx(0, context);
        }

        childViewHolder.slotParent.setLayoutParams(childViewHolder.layoutParams);
        // The past-date flag is passed as false, so binding through this adapter never hides the
        // slot count text.
        childViewHolder.bindSlot(context, timeSlot, childPosition, this.date, false);

        // A tag such as "2=0" means group 2, slot 0; the click listener splits it on '=' to find
        // the slot again.
        childViewHolder.slotParent.setTag(String.valueOf(parentPosition + "=" + childPosition));
        childViewHolder.slotParent.setOnClickListener(slotClickListener);
    }

    private View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Any failure is caught and printed, and the click is then dropped without a callback.
            // This covers a bad tag, a missing group or slot, or an index from an outdated list.
            try {
                v.getTag().toString();
                String tagString = v.getTag().toString();
                String[] tagArray = tagString.split("=");

                TimeGroup group = timeGroups.get(Integer.parseInt(tagArray[0]));
                TimeSlot slot = group.getTimeSlots().get(Integer.parseInt(tagArray[1]));

                if (slotListener != null && slot != null) {
                    // Only the child index is passed, so the listener gets the slot's position
                    // within its own group, not within the whole list.
                    slotListener.onSlotClick(Integer.parseInt(tagArray[1]), slot);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public int getParentViewType(int groupPosition) {
        // Parents use view type 0 and children type 1; isParentViewType below must agree with
        // these numbers for the library to call the right create method.
        return 0;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        if (viewType == 0)
            return true;

        return false;
    }

    public interface OnSlotClickListener {
        void onSlotClick(int position, TimeSlot slot);
    }
}

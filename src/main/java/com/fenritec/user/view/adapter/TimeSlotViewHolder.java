/*
 * Shows one bookable time slot with a start–end time range, a count label, a progress bar coloured
 * by how full the slot is, a join button and a top divider. bindSlot first resets the views that
 * the full case changes. A full slot then has its time range struck through and its join button
 * disabled; any other slot is placed in one of three fullness bands. The layout params field and
 * the slot parent are public so the adapter can set margins and a click listener.
 */
package com.fenritec.user.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.vo.TimeSlot;

public class TimeSlotViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder {

    public TextView timeRangeText;
    public TextView slotsCountText;
    public View dividerTop;
    public Button joinButton;
    public RelativeLayout slotParent;
    public RecyclerView.LayoutParams layoutParams;

    private String startTime;
    private String endTime;
    private ProgressBar progressBar;
    private Drawable progressDrawable;

    public TimeSlotViewHolder(View itemView) {
        super(itemView);

        timeRangeText = (TextView) itemView.findViewById(R.id.text_view_title);
        slotsCountText = (TextView) itemView.findViewById(R.id.text_view_slots_count);
        dividerTop = itemView.findViewById(R.id.view_divider_top);
        joinButton = (Button) itemView.findViewById(R.id.button_join);
        slotParent = (RelativeLayout) itemView.findViewById(R.id.view_time_slot_parent);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_slots);
    }

    public void bindSlot(Context context, TimeSlot timeSlot, int position, String dateString, boolean isPastDate) {

        // The date and the slot time are joined with "T" into one date-time string and reformatted
        // as 12-hour clock time with a marker; both ends are kept for the strikethrough text
        // below.
        startTime = DateUtils.formatDate(dateString + "T" + timeSlot.getStartTimeSlot(), "hh:mm aa");
        endTime = DateUtils.formatDate(dateString + "T" + timeSlot.getEndTimeSlot(), "hh:mm aa");
        timeRangeText.setText(startTime + " - " + endTime);
        // The colors, join button and progress bar are reset first because the full branch changes
        // them and holders are recycled.
        timeRangeText.setTextColor(context.getResources().getColor(R.color.davy_grey));
        slotsCountText.setTextColor(context.getResources().getColor(R.color.davy_grey));
        joinButton.setEnabled(true);
        progressBar.setVisibility(View.VISIBLE);

        // The counts are copied to float so the division below is not integer division: 3 used of
        // 4 gives 75.0, where int division would give 0.
        float usedSlots = timeSlot.getUsedSlots();
        float totalSlots = timeSlot.getTotalSlots();

        // This only hides the count text; the branches below still set its text and colour.
        if (isPastDate)
        {
            slotsCountText.setVisibility(View.GONE);
        }

        // A slot is full when used reaches or passes total. A slot with a total of 0 always lands
        // here, so the percentage branch never divides by zero.
        if (timeSlot.getUsedSlots() >= timeSlot.getTotalSlots()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            SpannableString ss = new SpannableString(startTime + " - " + endTime);
            // The strikethrough covers the whole range text, from index 0 to its length.
            ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss);


            timeRangeText.setText(ssb);
            timeRangeText.setTextColor(context.getResources().getColor(R.color.manatee));
            slotsCountText.setText(context.getResources().getString(R.string.slots_full));
            slotsCountText.setTextColor(context.getResources().getColor(R.color.manatee));
            joinButton.setEnabled(false);
            progressBar.setVisibility(View.GONE);
        } else {

            // Example: 3 of 5 used gives 60, which falls in the yellow band.
            float percentageSlotsFilled = (usedSlots / totalSlots) * 100;

            // Above 75 is red, 50 up to and including 75 is yellow, and under 50 is green. The bar
            // shows a fixed 75, 50 or 10 rather than the exact percentage.
            if (percentageSlotsFilled > 75) {
                progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_background_red);
                progressBar.setProgress(75);
                progressBar.setProgressDrawable(progressDrawable);
                slotsCountText.setText(context.getResources().getString(R.string.almost_full));
            } else if (percentageSlotsFilled >= 50) {
                progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_background_yellow);
                progressBar.setProgress(50);
                progressBar.setProgressDrawable(progressDrawable);
                slotsCountText.setText(context.getResources().getString(R.string.filling_fast));
            } else {
                progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_background_green);
                progressBar.setProgress(10);
                progressBar.setProgressDrawable(progressDrawable);
                slotsCountText.setText(context.getResources().getString(R.string.slots_availabel));
            }
        }

        // The first slot in a group hides its top divider but keeps its space; every other slot
        // shows it.
        if (position == 0) {
            dividerTop.setVisibility(View.INVISIBLE);
        } else {
            dividerTop.setVisibility(View.VISIBLE);
        }
    }
}

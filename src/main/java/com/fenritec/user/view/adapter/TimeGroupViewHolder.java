package com.fenritec.user.view.adapter;

import android.annotation.SuppressLint;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.vo.TimeGroup;

/**
 * Group header holder that shows the group name and an arrow whose angle follows the group's
 * state.
 */
public class TimeGroupViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

    private TextView titleText;
    private final ImageView arrowImage;
    public RecyclerView.LayoutParams layoutParams;
    public CardView cardView;

    public TimeGroupViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView) itemView.findViewById(R.id.text_view_title);
        arrowImage = (ImageView) itemView.findViewById(R.id.image_view_arrow);
        cardView = (CardView) itemView.findViewById(R.id.cardview_time_slot);
    }

    public void bindTitle(TimeGroup timeGroup) {
        titleText.setText(timeGroup.getGroupName());
    }


    /**
     * The flag picks the angle, not whether to animate: 180° when true, 0° otherwise. Below
     * Honeycomb the arrow is never rotated.
     */
    @Override
    @SuppressLint("NewApi")
    public void setExpanded(boolean animate) {
        super.setExpanded(animate);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (animate) {
                arrowImage.setRotation(180f);
            } else {
                arrowImage.setRotation(0f);
            }
        }
    }

    /**
     * Always animates back to 0° over 200ms, from 180° or -180° depending on the flag, so the
     * arrow turns in opposite directions. fillAfter keeps the end pose.
     */
    @Override
    public void onExpansionToggled(boolean animate) {
        super.onExpansionToggled(animate);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            RotateAnimation rotateAnimation;
            if (animate) {
                rotateAnimation = new RotateAnimation(180f, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-180f, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            arrowImage.startAnimation(rotateAnimation);

        }
    }
}

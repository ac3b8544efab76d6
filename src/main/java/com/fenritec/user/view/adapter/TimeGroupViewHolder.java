/*
 * Holds a time group's header card: its title, the card whose layout params the adapter adjusts,
 * and an arrow that shows whether the group is expanded. setExpanded snaps the arrow straight to
 * its final angle, while onExpansionToggled plays a 200 ms rotation. Both steps are skipped below
 * Honeycomb.
 */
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

public class TimeGroupViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

    private TextView titleText;
    private final ImageView arrowImage;
    /**
     * Public and left unset here; the adapter fills it from the card before changing the top
     * margin.
     */
    public RecyclerView.LayoutParams layoutParams;
    public CardView cardView;

    public TimeGroupViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView) itemView.findViewById(R.id.text_view_title);
        arrowImage = (ImageView) itemView.findViewById(R.id.image_view_arrow);
        // Looked up by id, so the group layout must contain a CardView with this id or the
        // adapter's margin code fails.
        cardView = (CardView) itemView.findViewById(R.id.cardview_time_slot);
    }

    public void bindTitle(TimeGroup timeGroup) {
        titleText.setText(timeGroup.getGroupName());
    }


    /**
     * The arrow is turned 180° when expanded and 0° otherwise. Below Honeycomb it is never
     * rotated.
     */
    @Override
    @SuppressLint("NewApi")
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) {
                arrowImage.setRotation(180f);
            } else {
                arrowImage.setRotation(0f);
            }
        }
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            RotateAnimation rotateAnimation;
            if (expanded) {
                // The animation's angles are offsets drawn on top of the view's own rotation
                // property; both branches end at 0 offset, so the arrow comes to rest at the angle
                // setExpanded left.
                rotateAnimation = new RotateAnimation(180f, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-180f, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setDuration(200);
            // setFillAfter keeps the final transform, which is zero extra rotation, once the 200
            // ms run ends.
            rotateAnimation.setFillAfter(true);
            arrowImage.startAnimation(rotateAnimation);

        }
    }
}

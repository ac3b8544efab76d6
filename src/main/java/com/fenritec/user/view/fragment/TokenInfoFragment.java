/*
 * Shows one live token's details: the queue profile, the business location with a map link, a user
 * or group row chosen by the token's status, an optional note and a paid-amount card. newInstance
 * stores the token as Gson JSON in the arguments, and onCreate turns it back into a TokenLive.
 * onViewCreated then calls bindViews before populate, because every populate helper writes into
 * the view fields that bindViews fills. populate catches and prints any exception, so a failure in
 * one step leaves the sections after it as the layout inflated them.
 */
package com.fenritec.user.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.view.activity.PaymentTransactionDetailsActivity;
import com.fenritec.user.vo.PaymentSummary;
import com.fenritec.user.vo.TokenLive;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TokenInfoFragment extends BaseFragment {

    /**
     * Deserialized in onCreate, before any view code reads it; the payments click handler also
     * reads it later for its ids.
     */
    private TokenLive token;

    private ImageView queueImage;
    private TextView queueNameText;
    private TextView queueDetailsText;
    private TextView businessNameText;
    private TextView businessAddressText;
    private ImageView mapImage;
    private CardView userListCard;
    private LinearLayout profilesLayout;
    private RelativeLayout addPersonLayout;
    private CardView notesCard;
    private LinearLayout notesLayout;
    private RelativeLayout addNoteLayout;
    private TextView notesLabel;
    private CardView paymentsCard;
    private TextView amountText;

    /**
     * Sends the token as JSON under "liveToken", the same key that onCreate reads back.
     */
    public static TokenInfoFragment newInstance(TokenLive token) {
        TokenInfoFragment fragment = new TokenInfoFragment();
        Bundle args = new Bundle();

        args.putString("liveToken", new Gson().toJson(token));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance; a bare
        // constructor would throw here.
        token = new Gson().fromJson(getArguments().getString("liveToken"), TokenLive.class);
    }

    /**
     * Caches every view that populate and its helpers write to; each lookup assumes the id exists
     * in fragment_token_info.
     */
    private void bindViews(final View rootView) {
        queueImage = (ImageView) rootView.findViewById(R.id.img_queue);
        queueNameText = (TextView) rootView.findViewById(R.id.tv_queue_name_2);
        queueDetailsText = (TextView) rootView.findViewById(R.id.tv_queue_details);
        businessNameText = (TextView) rootView.findViewById(R.id.tv_business_name);
        businessAddressText = (TextView) rootView.findViewById(R.id.tv_business_address);
        mapImage = (ImageView) rootView.findViewById(R.id.img_map);
        userListCard = (CardView) rootView.findViewById(R.id.cardview_user_list);
        profilesLayout = (LinearLayout) rootView.findViewById(R.id.layout_profiles);
        addPersonLayout = (RelativeLayout) rootView.findViewById(R.id.layout_add_person);
        notesCard = (CardView) rootView.findViewById(R.id.cardview_notes);
        notesLayout = (LinearLayout) rootView.findViewById(R.id.layout_notes);
        addNoteLayout = (RelativeLayout) rootView.findViewById(R.id.layout_add_note);
        notesLabel = (TextView) rootView.findViewById(R.id.tv_notes_label);
        paymentsCard = (CardView) rootView.findViewById(R.id.cardview_payments);
        amountText = (TextView) rootView.findViewById(R.id.tv_amount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_token_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must come first, or populate would write into null fields.
        bindViews(view);
        populate();
    }

    private void populate() {
        try {
            // getQueueProfile() is called for each value; if it returns null, the
            // NullPointerException lands in the catch below and the note, payment and status steps
            // are skipped.
            bindQueueProfile(token.getQueueProfile().getQueueName(), token.getQueueProfile().getTags(), token.getQueueProfile().getProfileImage());
            bindBusinessLocation(token.getQueueProfile().getBusinessName(), token.getQueueProfile().getAddress(), token.getQueueProfile().getBusinessLatitude(), token.getQueueProfile().getBusinessLongitude());
            bindNote(token.getTokenMetadata());
            bindPayments(token.getPaymentSummaries());

            // a missing status is treated as closed
            String tokenStatus = !TextUtils.isEmpty(token.getStatusType()) ? token.getStatusType() : "T_CLOSED";

            // The three active statuses show one row holding the group name, or the user name when
            // the group name is empty; absent, closed and cancelled hide the list; an unknown
            // status leaves the card as the layout set it.
            switch (tokenStatus) {
                case "T_CREATE":
                    bindUserGroup(TextUtils.isEmpty(token.getUserGroupName()) ? token.getUserName() : token.getUserGroupName());
                    break;

                case "T_PROCESS":
                    bindUserGroup(TextUtils.isEmpty(token.getUserGroupName()) ? token.getUserName() : token.getUserGroupName());
                    break;

                case "T_PRESENT":
                    bindUserGroup(TextUtils.isEmpty(token.getUserGroupName()) ? token.getUserName() : token.getUserGroupName());
                    break;

                case "T_ABSENT":
                    hideUserList();
                    break;

                case "T_CLOSED":
                    hideUserList();
                    break;

                case "T_CANCEL":
                    hideUserList();
                    // A cancelled token reuses the notes card to show the cancellation reason, so
                    // the label changes while the note text stays the same.
                    notesLabel.setText(R.string.label_cancel_reason);
                    break;

                default:
                    break;
            }

        } catch (Exception ex) {
            // The error is only printed; nothing is shown to the user.
            ex.printStackTrace();
        }
    }

    private void bindQueueProfile(String queueName, String tags, String imageUrl) {
        queueNameText.setText(queueName);
        queueDetailsText.setText(tags);

        // Both an empty URL and a failed load end on the same clinic placeholder; the URL goes
        // through DialogUtils.encodeSpaces before Picasso loads it.
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(context)
                    .load(DialogUtils.encodeSpaces(imageUrl))
                    .placeholder(R.drawable.placeholder_clinic)
                    .into(queueImage);
        } else {
            queueImage.setImageResource(R.drawable.placeholder_clinic);
        }
    }

    private void bindBusinessLocation(final String businessName, String businessAddress, final double latitude, final double longitude) {
        businessNameText.setText(businessName);
        businessAddressText.setText(businessAddress);
        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Coordinates and name are joined as plain text; for example, 12.5, 77.25 and
                // "Clinic" give "geo:12.5,77.25?q=12.5,77.25(Clinic)".
                String geoUri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + businessName + ")";
                Uri gmmIntentUri = Uri.parse(geoUri);
                Logger.logDebug("URI: " + gmmIntentUri.toString());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Starts the map only when some app can handle the geo URI, so a device without
                // one does nothing instead of throwing ActivityNotFoundException.
                if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });
    }

    private void bindUserGroup(String userGroupName) {
        userListCard.setVisibility(View.VISIBLE);
        // Clearing first means that binding again replaces the row instead of adding a second one.
        profilesLayout.removeAllViews();
        View profileItem;
        // The loop body runs exactly once, so one row is added.
        for (int i=0;i<1;i++) {
            profileItem = getLayoutInflater().inflate(R.layout.profile_member_item_v2, profilesLayout, false);
            TextView nameText = (TextView) profileItem.findViewById(R.id.tv_profilename);
            nameText.setText(userGroupName);

            ImageView arrowImage = (ImageView) profileItem.findViewById(R.id.img_arrow);
            arrowImage.setVisibility(View.GONE);

            View dividerBottom = profileItem.findViewById(R.id.view_divider_bottom);
            dividerBottom.setVisibility(View.GONE);

            profilesLayout.addView(profileItem);
        }
        // Adding people is not offered from this screen.
        addPersonLayout.setVisibility(View.GONE);
    }

    private void hideUserList() {
        userListCard.setVisibility(View.GONE);
    }

    private void bindNote(String note) {
        // Removes any earlier note view before showing the current note.
        notesLayout.removeAllViews();
        View noteView;
        if (!TextUtils.isEmpty(note)) {
            noteView = getLayoutInflater().inflate(R.layout.note_item, notesLayout, false);
            TextView noteText = (TextView) noteView.findViewById(R.id.tv_note);
            noteText.setText(note);
            notesLayout.addView(noteView);
        } else {
            // An empty or null note hides the whole notes card, so the cancel-reason label set
            // later is not seen either.
            notesCard.setVisibility(View.GONE);
        }
        // The add-note control is hidden whether a note exists or not.
        addNoteLayout.setVisibility(View.GONE);
    }

    private void bindPayments(ArrayList<PaymentSummary> paymentSummaries) {
        // A null or empty list hides the card and skips the total.
        if (paymentSummaries == null || paymentSummaries.size() == 0) {
            paymentsCard.setVisibility(View.GONE);
            return;
        }
        int totalAmount = 0;
        for (PaymentSummary summary: paymentSummaries) {
            // Only entries with billing type 1 and isPaid of at least 1 count; for example, paid
            // type 1 of 200, unpaid type 1 of 50 and paid type 2 of 100 give 200.
            if (summary.getBillingType() == 1) {
                if (summary.getIsPaid() >= 1) {
                    totalAmount += summary.getTotal();
                }
            }
        }
        // A total of zero, as when nothing qualifies, hides the card instead of showing a zero
        // amount.
        if (totalAmount > 0) {
            // The currency string from resources comes first, followed by the integer total with
            // no separator.
            amountText.setText(getString(R.string.rs_new) + totalAmount);
            paymentsCard.setVisibility(View.VISIBLE);
            paymentsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PaymentTransactionDetailsActivity.class);
                    // The details screen gets the token and queue ids, which it uses to find the
                    // transactions.
                    intent.putExtra("tokenId", token.getTokenId());
                    intent.putExtra("queueId", token.getQueueId());
                    startActivity(intent);
                }
            });
        } else {
            paymentsCard.setVisibility(View.GONE);
        }
    }
}

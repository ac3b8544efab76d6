/*
 * Shows the live queue state of one booked token. The token arrives as Gson JSON in the arguments,
 * and once the view exists a live status request fills tokenLive. updateTokenView then sets the
 * slot or join time, queue animation, people-ahead count, optional ETA, and the cancel and
 * reschedule buttons according to the token's status type. The card and both buttons go through
 * openBookingStatus, either to the booking status screen for a result or, when already hosted
 * there, to that screen's own action. Any activity result reaching this fragment asks the host,
 * which must implement OnTokenChangedListener, to reload. Progress, empty and error views come
 * from BaseFragment.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.view.activity.BookingStatusActivity;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenLive;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenLiveFragment extends BaseFragment {

    /**
     * Host activity cast in onAttach; its onTokenUpdated is called from onActivityResult.
     */
    private OnTokenChangedListener listener;

    private ImageView tokenImage;

    private TextView tokenNumberText;

    private TextView queueNameText;

    private TextView dateText;

    private ImageView animationImage;

    private TextView queueStatusText;

    private Button cancelButton;

    private Button rescheduleButton;

    /**
     * Shared by the cancel and reschedule buttons; each show or hide call sets it, so whichever of
     * those runs last decides its visibility.
     */
    private View dividerView;

    private LinearLayout etaLayout;

    private RelativeLayout etaRefreshLayout;

    private TextView etaText;

    private CardView statusCard;

    /**
     * Parsed from the arguments in onCreate; its ids key every status request, and its status
     * type, not the live response, picks the case in updateTokenView.
     */
    private Token token;

    /**
     * Last live status from loadTokenStatus; null until the first successful response, and an ETA
     * refresh does not update it.
     */
    private TokenLive tokenLive;

    public interface OnTokenChangedListener {
        void onTokenUpdated();
    }

    /**
     * progressLayout and emptyLayout are fields inherited from BaseFragment; they must be bound
     * before loadTokenStatus shows the progress layout, which is why onViewCreated calls this
     * first.
     */
    private void bindViews(View view) {
        progressLayout = view.findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = view.findViewById(R.id.rel_lay_empty_view);
        tokenImage = (ImageView) view.findViewById(R.id.img_token);
        tokenNumberText = (TextView) view.findViewById(R.id.tv_token_number);
        queueNameText = (TextView) view.findViewById(R.id.tv_queue_name);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        animationImage = (ImageView) view.findViewById(R.id.img_animation);
        queueStatusText = (TextView) view.findViewById(R.id.tv_queue_status);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        rescheduleButton = (Button) view.findViewById(R.id.btn_reschedule);
        dividerView = view.findViewById(R.id.view_divider_token_2);
        etaLayout = (LinearLayout) view.findViewById(R.id.layout_eta);
        etaRefreshLayout = (RelativeLayout) view.findViewById(R.id.layout_eta_refresh);
        etaText = (TextView) view.findViewById(R.id.tv_eta);
        statusCard = (CardView) view.findViewById(R.id.cardview_booking_status_home_screen);
    }

    /**
     * Serialises the token to JSON so it can be kept as a string argument and survive the fragment
     * being recreated; onCreate parses it back into a new Token object.
     */
    public static TokenLiveFragment newInstance(Token token) {
        Bundle arguments = new Bundle();
        String json = new Gson().toJson(token);
        arguments.putString("token", json);
        TokenLiveFragment fragment = new TokenLiveFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        // Arguments are non-null only when built by newInstance; a missing token string makes Gson
        // return null, and the first status request then throws NullPointerException.
        String tokenText = getArguments().getString("token");
        token = gson.fromJson(tokenText, Token.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager_live_token, container, false);
    }

    /**
     * Both overloads perform the same cast so the listener is set whichever one the platform
     * calls; a host that does not implement OnTokenChangedListener fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            try {
                listener = (OnTokenChangedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnTokenChanged");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            try {
                listener = (OnTokenChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnTokenChanged");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadTokenStatus();
    }

    /**
     * Service Call to get the Token Status
     */
    private void loadTokenStatus() {

        // The progress layout stays up until a callback hides it, which happens only while the
        // fragment is still added.
        showProgressLayout();
        HashMap<String, Object> map = new HashMap<>();
        // The request carries only the token and queue ids taken from the argument token.
        map.put("tokenId", token.getTokenId());
        map.put("queueId", token.getQueueId());
        ApiFactory
                .createDefaultService()
                .getTokenStatusLive(map, new Callback<BaseVo<TokenLive>>() {

                    @Override
                    public void success(BaseVo<TokenLive> tokenStatusResponse, Response response) {
                        // When isAdded() is false the response is dropped and no view is changed.
                        if (isAdded() == false) {
                            return;
                        }
                        hideProgressLayout();
                        // A server-side failure shows the message ErrorResponse derives from the
                        // error body, with no subtitle or icon; otherwise the status is stored and
                        // rendered.
                        if (!tokenStatusResponse.getSuccess()) {
                            showErrorView(ErrorResponse.getErrorMessage(tokenStatusResponse.getError(), context),
                                    null, 0, null);
                            return;
                        }
                        tokenLive = tokenStatusResponse.getStatus();
                        updateTokenView();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network and parse failures instead show the generic oh_snap title,
                        // message and icon.
                        if (isAdded() == false) {
                            return;
                        }
                        hideProgressLayout();
                        showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                                R.drawable.ic_error_ohh_snap, null);
                    }
                });
    }

    private void updateTokenView() {
        // Any exception while rendering, such as a null queue profile or a slot string without its
        // separator, is caught at the end and ends in the generic error view; views set before the
        // failure keep their new values.
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            tokenNumberText.setText(String.valueOf(token.getTokenNumber()));
            queueNameText.setText(tokenLive.getQueueProfile().getQueueName());
            // Queuing system 1 shows a date line and a slot range built from timeSlotGroup; any
            // other value shows one join date and time. For example, a timeSlotGroup of 10:00:00 -
            // 10:30:00 splits on " - " into 10:00:00 and 10:30:00, and each is appended to the
            // join date after a T before formatting with hh:mm aa.
            if (tokenLive.getQueueProfile().getQueuingSystem() == 1) {
                String slotStartTime = tokenLive.getJoinDate() + "T" +
                        tokenLive.getTimeSlotGroup().split(" - ")[0];
                String slotEndTime = tokenLive.getJoinDate() + "T" +
                        tokenLive.getTimeSlotGroup().split(" - ")[1];
                String formattedSlotStartTime = DateUtils.formatDate(slotStartTime, "hh:mm aa");
                String formattedSlotEndTime = DateUtils.formatDate(slotEndTime, "hh:mm aa");
                // Midnight is appended only so the bare date goes through the same date-time
                // formatting as the slot times.
                String formattedLiveDate = DateUtils.formatDate(
                        tokenLive.getJoinDate() + "T00:00:00", "dd MMM yyyy");
                dateText.setText(formattedLiveDate + "\n" + formattedSlotStartTime + " - " +
                        formattedSlotEndTime);
            } else {
                String liveDate = tokenLive.getJoinDate() + "T" + tokenLive.getJoinTime();
                dateText.setText(DateUtils.formatDate(liveDate, "dd MMM yyyy, hh:mm aa"));
            }

            // An empty or null status type is treated as T_CLOSED. A status matching no case
            // leaves the images, status text and buttons as the layout defines them, though the
            // card click is still set below.
            switch (TextUtils.isEmpty(token.getStatusType()) ? "T_CLOSED" : token.getStatusType()) {
                case "T_CREATE":
                    // Live details appear only when the current timestamp string contains the join
                    // date text, and then only while queueStatus contains Q_OPEN; otherwise the
                    // not-live image and text are shown and the ETA row hidden.
                    if (DateUtils.getCurrentTimestamp().contains(tokenLive.getJoinDate())) {
                        if (tokenLive.getQueueStatus() != null &&
                                tokenLive.getQueueStatus().contains("Q_OPEN")) {
                            animationImage.setImageResource(R.drawable.gfx_queue_live);

                            // peopleAheadOfYou may be null, which hides the status text. A value
                            // of 0 shows the dedicated zero message, and 3 gives 3 followed by a
                            // space and the people-ahead string. The whole text is coloured with
                            // one ForegroundColorSpan.
                            if (tokenLive.getPeopleAheadOfYou() != null) {
                                SpannableStringBuilder sb = new SpannableStringBuilder();
                                SpannableString spannablestring = new SpannableString(
                                        tokenLive.getPeopleAheadOfYou() == 0 ?
                                                getString(R.string.zero_people_ahead_of_you) :
                                                tokenLive.getPeopleAheadOfYou() + " " +
                                                        getString(R.string.people_ahead_of_you));
                                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                                        ContextCompat.getColor(context, R.color.color_fenritec_blue));
                                spannablestring.setSpan(foregroundColorSpan, 0, spannablestring.length(), 0);
                                sb.append(spannablestring);
                                queueStatusText.setText(sb);
                            } else {
                                queueStatusText.setVisibility(View.GONE);
                            }

                            // The ETA row is shown only when the remote config flag eta_enabled is
                            // true and the response has an ETA; INVISIBLE keeps the row's space in
                            // the layout.
                            if (remoteConfig.getBoolean("eta_enabled")) {
                                if (tokenLive.getEta() != null) {
                                    showEta();
                                } else {
                                    etaLayout.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                etaLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                            queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                            etaLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                        queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                        etaLayout.setVisibility(View.INVISIBLE);
                    }

                    tokenImage.setImageResource(R.drawable.circle_border_token_create);
                    // Cancel is offered for created, in-process, present and absent tokens;
                    // cancelled and closed ones hide both buttons.
                    showCancelButton();

                    // Reschedule is hidden when both advance booking flags are 0 or forcePayment
                    // is 1. For example, today 1, advance 0 and forcePayment 0 shows it, while
                    // forcePayment 1 hides it whatever the flags are. Because it runs after
                    // showCancelButton, this call also decides the shared divider.
                    if ((tokenLive.getEnableAdvanceBookingForToday() == 0 &&
                            tokenLive.getEnableAdvanceBooking() == 0)
                            || tokenLive.getForcePayment() == 1) {
                        hideRescheduleButton();
                    } else {
                        showRescheduleButton();
                    }

                    break;

                // T_PROCESS differs from T_CREATE only in its token border and in never showing
                // the ETA row, which is hidden below after either branch.
                case "T_PROCESS":
                    if (DateUtils.getCurrentTimestamp().contains(tokenLive.getJoinDate())) {
                        if (tokenLive.getQueueStatus() != null &&
                                tokenLive.getQueueStatus().contains("Q_OPEN")) {
                            animationImage.setImageResource(R.drawable.gfx_queue_live);

                            if (tokenLive.getPeopleAheadOfYou() != null) {
                                SpannableStringBuilder sb = new SpannableStringBuilder();
                                SpannableString spannablestring = new SpannableString(
                                        tokenLive.getPeopleAheadOfYou() == 0 ?
                                                getString(R.string.zero_people_ahead_of_you) :
                                                tokenLive.getPeopleAheadOfYou() + " " +
                                                        getString(R.string.people_ahead_of_you));
                                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                                        ContextCompat.getColor(context, R.color.color_fenritec_blue));
                                spannablestring.setSpan(foregroundColorSpan, 0, spannablestring.length(), 0);
                                sb.append(spannablestring);
                                queueStatusText.setText(sb);
                            } else {
                                queueStatusText.setVisibility(View.GONE);
                            }
                        } else {
                            animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                            queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                        }
                    } else {
                        animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                        queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                    }

                    tokenImage.setImageResource(R.drawable.circle_border_token_process);
                    etaLayout.setVisibility(View.INVISIBLE);
                    showCancelButton();

                    if ((tokenLive.getEnableAdvanceBookingForToday() == 0 &&
                            tokenLive.getEnableAdvanceBooking() == 0)
                            || tokenLive.getForcePayment() == 1) {
                        hideRescheduleButton();
                    } else {
                        showRescheduleButton();
                    }

                    break;

                case "T_CANCEL":
                    animationImage.setImageResource(R.drawable.gfx_booking_failed);
                    tokenImage.setImageResource(R.drawable.circle_border_token_cancel);
                    queueStatusText.setText(getString(R.string.q_status_booking_cancelled));
                    etaLayout.setVisibility(View.INVISIBLE);
                    hideCancelButton();
                    hideRescheduleButton();

                    break;

                // T_PRESENT repeats the T_CREATE rules with its own token border.
                case "T_PRESENT":
                    if (DateUtils.getCurrentTimestamp().contains(tokenLive.getJoinDate())) {
                        if (tokenLive.getQueueStatus() != null &&
                                tokenLive.getQueueStatus().contains("Q_OPEN")) {
                            animationImage.setImageResource(R.drawable.gfx_queue_live);
                            if (tokenLive.getPeopleAheadOfYou() != null) {
                                SpannableStringBuilder sb = new SpannableStringBuilder();
                                SpannableString spannablestring = new SpannableString(
                                        tokenLive.getPeopleAheadOfYou() == 0 ?
                                                getString(R.string.zero_people_ahead_of_you) :
                                                tokenLive.getPeopleAheadOfYou() + " " +
                                                        getString(R.string.people_ahead_of_you));
                                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                                        ContextCompat.getColor(context, R.color.color_fenritec_blue));
                                spannablestring.setSpan(foregroundColorSpan, 0, spannablestring.length(), 0);
                                sb.append(spannablestring);
                                queueStatusText.setText(sb);
                            } else {
                                queueStatusText.setVisibility(View.GONE);
                            }

                            if (remoteConfig.getBoolean("eta_enabled")) {
                                if (tokenLive.getEta() != null) {
                                    showEta();
                                } else {
                                    etaLayout.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                etaLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                            queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                            etaLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        animationImage.setImageResource(R.drawable.gfx_queue_not_live);
                        queueStatusText.setText(getString(R.string.q_status_not_live_yet));
                        etaLayout.setVisibility(View.INVISIBLE);
                    }
                    tokenImage.setImageResource(R.drawable.circle_border_token_present);
                    showCancelButton();

                    if ((tokenLive.getEnableAdvanceBookingForToday() == 0 &&
                            tokenLive.getEnableAdvanceBooking() == 0)
                            || tokenLive.getForcePayment() == 1) {
                        hideRescheduleButton();
                    } else {
                        showRescheduleButton();
                    }

                    break;

                // An absent token shows the out-of-queue state without any date check, yet keeps
                // cancel and the reschedule rule.
                case "T_ABSENT":
                    animationImage.setImageResource(R.drawable.gfx_out_of_queue);
                    tokenImage.setImageResource(R.drawable.circle_border_token_absent);
                    queueStatusText.setText(getString(R.string.q_status_not_in_q));
                    etaLayout.setVisibility(View.INVISIBLE);
                    showCancelButton();

                    if ((tokenLive.getEnableAdvanceBookingForToday() == 0 &&
                            tokenLive.getEnableAdvanceBooking() == 0)
                            || tokenLive.getForcePayment() == 1) {
                        hideRescheduleButton();
                    } else {
                        showRescheduleButton();
                    }

                    break;

                case "T_CLOSED":
                    animationImage.setImageResource(R.drawable.gfx_booking_complete);
                    tokenImage.setImageResource(R.drawable.circle_border_token_close);
                    queueStatusText.setText(getString(R.string.q_status_booking_closed));
                    etaLayout.setVisibility(View.INVISIBLE);
                    hideCancelButton();
                    hideRescheduleButton();

                    break;
            }
            // Set for every status type, including one matching no case.
            statusCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBookingStatus(0);
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
            showErrorView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                    R.drawable.ic_error_ohh_snap, null);
        }
    }

    /**
     * Started for a result so that onActivityResult can tell the host to reload. The card, cancel
     * and reschedule all come here. On the booking status screen itself the card does nothing and
     * cancel (1) and reschedule (2) go to that screen's own actions.
     */
    private void openBookingStatus(int action) {
        // When already inside BookingStatusActivity, nothing is started, so onActivityResult is
        // not triggered by this path.
        if (getActivity() instanceof BookingStatusActivity) {
            ((BookingStatusActivity) getActivity()).openCancelReschedule(action);
            return;
        }
        Intent intent = new Intent(context, BookingStatusActivity.class);
        intent.putExtra("tokenId", token.getTokenId());
        intent.putExtra("queueId", token.getQueueId());
        // The result of this request, whatever its code, reaches onActivityResult below.
        startActivityForResult(intent, BookingStatusActivity.REQUEST_CODE_ACTIVITY);
    }

    /**
     * Called only when the ETA exists; it formats the join date plus ETA time with hh:mm aa and
     * records an ETA-shown analytics event each time it runs.
     */
    private void showEta() {
        etaLayout.setVisibility(View.VISIBLE);
        String liveDate = tokenLive.getJoinDate() + "T" + tokenLive.getEta();
        etaText.setText(DateUtils.formatDate(liveDate, "hh:mm aa"));
        // A refresh repeats the live status request behind a progress dialog; it only rewrites the
        // ETA text, leaving tokenLive and the other views unchanged.
        etaRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
                HashMap<String, Object> map = new HashMap<>();
                map.put("tokenId", token.getTokenId());
                map.put("queueId", token.getQueueId());
                ApiFactory
                        .createDefaultService()
                        .getTokenStatusLive(map, new Callback<BaseVo<TokenLive>>() {

                            @Override
                            public void success(BaseVo<TokenLive> tokenStatusResponse,
                                    Response response) {
                                DialogUtils.hideProgressDialog();
                                // An unsuccessful response or a missing ETA keeps the old ETA text
                                // without notice; only an updated ETA is logged to analytics with
                                // the queue id.
                                if (!tokenStatusResponse.getSuccess()) {
                                    return;
                                }
                                if (tokenStatusResponse.getStatus().getEta() != null) {
                                    // Uses the refreshed response's own join date, not the stored
                                    // one.
                                    String liveDate = tokenStatusResponse.getStatus().getJoinDate() + "T" +
                                            tokenStatusResponse.getStatus().getEta();
                                    etaText.setText(DateUtils.formatDate(liveDate, "hh:mm aa"));
                                    FenritecApplication
                                            .getInstance()
                                            .getAnalyticsTracker()
                                            .trackEtaRefreshed(token.getQueueId());
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Failures only dismiss the progress dialog; the previous ETA
                                // stays on screen.
                                DialogUtils.hideProgressDialog();
                            }
                        });
            }
        });
        FenritecApplication.getInstance().getAnalyticsTracker().trackEtaShown();
    }

    /**
     * Each call sets a new click listener sending action 1 and makes the divider visible.
     */
    private void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBookingStatus(1);
            }
        });
    }

    private void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
    }

    /**
     * Action 2 goes to reschedule handling through openBookingStatus.
     */
    private void showRescheduleButton() {
        rescheduleButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBookingStatus(2);
            }
        });
    }

    private void hideRescheduleButton() {
        rescheduleButton.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
    }

    /**
     * Neither requestCode nor resultCode is checked, so any result delivered to this fragment,
     * including a cancelled booking status screen, makes the host reload through onTokenUpdated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        listener.onTokenUpdated();
    }
}

/*
 * Loads a queue's event feed over REST, lists it newest first, then listens on a Pusher channel
 * and puts new events at the top. loadFeed leads to sortFeedItems and then initFeedList, which
 * sets the adapter, subscribes, starts the "last updated" timer and sends an analytics event. The
 * adapter shares the feedItems list with the fragment. lastUpdateTime is written by the load and
 * by Pusher events and read by the timer. onPause disconnects and cancels the timer, and onResume
 * restores both once a feed exists. Blurred text reveals an upgrade card that opens pricing, and a
 * successful result recreates the activity.
 */
package com.fenritec.user.view.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.FreemiumPricingActivityV2;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.queuelivefeed.FeedItem;
import com.fenritec.user.vo.queuelivefeed.QueueFeed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QueueLiveFeedFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private TextView lastUpdatedText;
    private CardView upgradeCard;
    private RelativeLayout upgradeLayout;
    private TextView feedDescText;

    // Service information
    private String appId;
    private String pusherKey;
    private String pusherSecret;
    private String pusherCluster;
    private String channelName;
    private Pusher pusherClient;

    // Feed
    private boolean hasFeed = false;
    /**
     * Last feed returned by the REST call. Its item list is reversed in place by sortFeedItems.
     */
    private QueueFeed queueFeed;
    /**
     * Filtered, newest-first items. The adapter holds this same list instance, so adding here and
     * calling notifyDataSetChanged updates the screen.
     */
    private List<FeedItem> feedItems;
    private int queueId;
    private int tokenId;
    /**
     * Only these types are shown, both from the initial load and from live events.
     */
    private List<String> allowedTypes;
    /**
     * Icon drawable per allowed type.
     */
    private Map<String, Integer> iconByType;
    /**
     * Null until startUpdateTimer first runs, which is why every cancel is guarded.
     */
    CountDownTimer refreshTimer;

    /**
     * Recomputed on every tick from lastUpdateTime; the reset to 0 in startUpdateTimer is
     * overwritten on the first tick.
     */
    private long secondsSinceUpdate;
    /**
     * Epoch milliseconds of the newest received item, including items whose type is filtered out.
     */
    private long lastUpdateTime;
    /**
     * Set once any blurred character is drawn, and nothing in this class sets it back to false.
     * From then on every bound item takes the upgrade-card branch.
     */
    private boolean hasBlurText;

    FirebaseRemoteConfig remoteConfig;

    /**
     * progressLayout and emptyLayout are not declared in this class, so they are inherited from
     * BaseFragment.
     */
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressLayout = view.findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = view.findViewById(R.id.rel_lay_empty_view);
        lastUpdatedText = (TextView) view.findViewById(R.id.tv_last_updated);
        upgradeCard = (CardView) view.findViewById(R.id.cardview_upgrade);
        upgradeLayout = (RelativeLayout) view.findViewById(R.id.rr_upgrade_fenritec);
        feedDescText = (TextView) view.findViewById(R.id.tv_feed_desc_1);
    }

    /**
     * Both ids travel in the arguments bundle and are read back in onCreate(Bundle). tokenId is only
     * passed to the booking analytics calls.
     */
    public static QueueLiveFeedFragment newInstance(int queueId, int tokenId) {
        QueueLiveFeedFragment fragment = new QueueLiveFeedFragment();

        Bundle args = new Bundle();
        args.putInt("queueId", queueId);
        args.putInt("tokenId", tokenId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queueId = getArguments().getInt("queueId");
        tokenId = getArguments().getInt("tokenId");

        // The switch subject is the literal "production", so only the production branch runs.
        switch ("production") {
            case "staging":
            case "demo":
                appId = "STAGING_PUSHER_APP_ID";
                pusherKey = "STAGING_PUSHER_KEY";
                pusherSecret = "STAGING_PUSHER_SECRET";
                pusherCluster = "ap2";
                break;

            case "production":
                appId = "PRODUCTION_PUSHER_APP_ID";
                pusherKey = "PRODUCTION_PUSHER_KEY";
                pusherSecret = "PRODUCTION_PUSHER_SECRET";
                pusherCluster = "ap2";
                break;
        }

        // Feed item types shown in the list
        allowedTypes = new ArrayList<>();
        allowedTypes.add("queue_start");
        allowedTypes.add("queue_stop");
        allowedTypes.add("queue_delay");
        allowedTypes.add("queue_alert");
        allowedTypes.add("token_process");

        // Icon by type
        iconByType = new HashMap<>();
        iconByType.put("queue_start", R.drawable.ic_tick_filled_green);
        iconByType.put("queue_stop", R.drawable.ic_cross_red_filled);
        iconByType.put("queue_delay", R.drawable.ic_clock_blue_filled);
        iconByType.put("queue_alert", R.drawable.ic_exclamation_filled);
        // token_process shares the green tick icon with queue_start.
        iconByType.put("token_process", R.drawable.ic_tick_filled_green);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue_live_feed, containerGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        loadFeed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // hasFeed is false until a non-empty feed loads. The first subscription comes from
        // initFeedList, so this only handles returning after onPause.
        if (!hasFeed)
            return;

        subscribeToFeed();
        startUpdateTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug("onpause");
        // Disconnecting while paused means no events arrive for a hidden list. onResume
        // reconnects.
        unsubscribeFromFeed();
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    /**
     * queueId is always sent. userId is added only for OTP-verified users and defaults to 0 if the
     * preference is missing. Both callbacks hide the progress view before showing a result.
     */
    private void loadFeed() {
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("queueId", queueId);
        if (UserStore.isOtpVerified(preferences))
            params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        Callback<BaseVo<QueueFeed>> callback = new Callback<BaseVo<QueueFeed>>() {
            @Override
            public void success(BaseVo<QueueFeed> feedResponse, Response response) {
                // Nothing below runs unless isAdded() holds, so a late response never reaches the views.
                if (!isAdded())
                    return;

                hideProgress();

                // Any unsuccessful response ends here with hasFeed still false, so onResume() will not
                // subscribe.
                if (!feedResponse.getSuccess()) {
                    if (feedResponse.getError().getCode() == 403) {
                        showEmptyView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                                R.drawable.ic_error_ohh_snap, null);
                    } else {
                        showEmptyView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                                R.drawable.ic_error_ohh_snap, null);
                    }

                    return;
                }

                queueFeed = feedResponse.getStatus();
                // A null feed, a null list or an empty list all show the "queue not started" view,
                // and hasFeed stays false.
                if (queueFeed != null && queueFeed.getFeedItems() != null && queueFeed.getFeedItems().size() > 0) {
                    hasFeed = true;
                    // Must run before initFeedList, because the adapter is built from the
                    // feedItems list this produces.
                    sortFeedItems();
                    // Set before initFeedList, whose subscribeToFeed subscribes to this channel.
                    channelName = queueFeed.getChannel();
                    initFeedList();
                } else {
                    showEmptyView(getString(R.string.queue_not_started), null,
                            R.drawable.ic_error_not_found, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded())
                    return;

                hideProgress();

                showEmptyView(getString(R.string.oh_snap), getString(R.string.something_went_wrong),
                        R.drawable.ic_error_ohh_snap, null);
            }
        };
        ApiFactory.createDefaultService().getQueueFeed(params, callback);
    }

    /**
     * Reverses the server's list in place, then takes lastUpdateTime from the new first item
     * before filtering. For example, server order [A t1, B t2 (unlisted type), C t3] becomes [C,
     * B, A]. lastUpdateTime is t3, and feedItems is [C, A].
     */
    private void sortFeedItems() {
        Collections.reverse(queueFeed.getFeedItems());
        lastUpdateTime = queueFeed.getFeedItems().get(0).getTimestamp();
        feedItems = new ArrayList<>();

        for (FeedItem feedItem : queueFeed.getFeedItems()) {
            if (allowedTypes.contains(feedItem.getFeedItemDetails().getType()))
                feedItems.add(feedItem);
        }
    }

    private void initFeedList() {
        // A vertical, non-reversed layout puts index 0 at the top, so the newest item shows first.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new FeedAdapter(feedItems);
        recyclerView.setAdapter(adapter);
        subscribeToFeed();
        startUpdateTimer();

        // The analytics event depends on the host activity's simple class name. Any other host
        // sends nothing.
        if (isAdded()) {
            switch (getActivity().getClass().getSimpleName()) {
                case "BookingStatusActivity":
                    FenritecApplication.getInstance().getAnalyticsTracker().trackLiveFeedShownFromBooking(queueId, tokenId);
                    break;
                case "BusinessProfileActivity":
                    FenritecApplication.getInstance().getAnalyticsTracker().trackLiveFeedShownFromProfile(queueId);
                    break;
            }
        }
    }

    /**
     * Refreshes the "last updated" label once a second for at most 8 hours (28,800,000 ms). After
     * that the label stays as it was. A timer already running is cancelled first.
     */
    private void startUpdateTimer() {
        if (refreshTimer != null)
            refreshTimer.cancel();
        secondsSinceUpdate = 0;
        refreshTimer = new CountDownTimer(8 * 3600 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (!isAdded())
                    return;

                // Example: an update 150 s ago falls in the 120 to 3599 s branch and shows 150 /
                // 60 = 2 minutes. A negative difference, from a timestamp ahead of the device
                // clock, falls into the "few seconds" branch.
                secondsSinceUpdate = (DateUtils.getCurrentTimeMillis() - lastUpdateTime) / 1000;

                if (secondsSinceUpdate < 30) {
                    lastUpdatedText.setText(getString(R.string.last_updated_few_secs));
                } else if (secondsSinceUpdate >= 30 && secondsSinceUpdate < 60) {
                    // Any value from 30 to 59 s is shown as 30 seconds.
                    lastUpdatedText.setText(getString(R.string.last_updated_secs, 30));
                } else if (secondsSinceUpdate >= 60 && secondsSinceUpdate < 120) {
                    lastUpdatedText.setText(getString(R.string.last_updated_min));
                } else if (secondsSinceUpdate >= 120 && secondsSinceUpdate < 3600) {
                    lastUpdatedText.setText(getString(R.string.last_updated_mins, (int) (secondsSinceUpdate / 60)));
                } else if (secondsSinceUpdate >= 3600 && secondsSinceUpdate < 7200) {
                    lastUpdatedText.setText(getString(R.string.last_updated_hr));
                } else if (secondsSinceUpdate >= 7200) {
                    // Example: 7300 s gives 7300 / 3600 = 2 hours, truncated by integer division.
                    lastUpdatedText.setText(getString(R.string.last_updated_hrs, (int) (secondsSinceUpdate / 3600)));
                }
            }

            public void onFinish() {
            }

        };
        refreshTimer.start();
    }

    /**
     * Each call disconnects the client it replaces and builds a new one, and only pusherKey and
     * pusherCluster are used.
     */
    private void subscribeToFeed() {
        unsubscribeFromFeed();
        PusherOptions options = new PusherOptions();
        options.setCluster(pusherCluster);
        // The setting fenritec.pusher.host ("host:port", unencrypted) points the client at another
        // Pusher server, as runs and tests on this machine do.
        String pusherHost = System.getProperty("fenritec.pusher.host");
        if (pusherHost != null) {
            // The setting must be a host, a colon and a numeric port. Without a colon, split gives
            // one element and index 1 throws. A non-numeric port makes parseInt throw.
            options.setHost(pusherHost.split(":")[0]).setWsPort(Integer.parseInt(pusherHost.split(":")[1])).setEncrypted(false);
        }
        pusherClient = new Pusher(pusherKey, options);
        // Events arrive on the Pusher client's own thread, so the list, adapter and timer work is
        // posted with runOnUiThread.
        pusherClient.subscribe(channelName).bind("queue-feed", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                Logger.logDebug("DATA: " + data);

                try {
                    // The event data arrives as an escaped JSON string wrapped in quotes
                    String filteredData = StringEscapeUtils.unescapeJava(data);
                    // Drops the first and last characters, the wrapping quotes. Data shorter than
                    // two characters throws here and is caught below.
                    filteredData = filteredData.substring(1, filteredData.length() - 1);
                    Logger.logDebug("Filter data: " + filteredData);

                    Gson gson = new Gson();
                    FeedItem newFeedItem = gson.fromJson(filteredData, FeedItem.class);
                    // Written on the Pusher thread even for filtered-out types. The timer's next
                    // tick picks up the new value.
                    lastUpdateTime = newFeedItem.getTimestamp();
                    if (allowedTypes.contains(newFeedItem.getFeedItemDetails().getType())) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Inserting at index 0 keeps the newest item on top.
                                // notifyDataSetChanged rebinds every row, so the dotted top and
                                // bottom lines are recomputed.
                                feedItems.add(0, newFeedItem);
                                adapter.notifyDataSetChanged();
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                    // startUpdateTimer restarts the countdown, so the label is
                                    // recomputed from the new lastUpdateTime.
                                    startUpdateTimer();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any unescape, substring or JSON failure only prints the stack trace, and the
                    // event is dropped.
                    e.printStackTrace();
                }
            }
        });

        // ConnectionState.ALL makes the listener receive every state change, which are only
        // logged.
        pusherClient.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
                Logger.logDebug(
                        "State changed from " + connectionStateChange.getPreviousState()
                                + " to " + connectionStateChange.getCurrentState()
                );
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Logger.logDebug("There was a problem connecting!");
            }
        }, ConnectionState.ALL);
    }

    /**
     * Disconnects but keeps the reference. The next subscribeToFeed replaces it with a new client.
     */
    private void unsubscribeFromFeed() {
        if (pusherClient != null) {
            pusherClient.disconnect();
        }
    }

    /**
     * An inner class, so it reads the fragment's iconByType, activity and preferences. Its items
     * list is the fragment's feedItems.
     */
    class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedItemViewHolder> {

        private List<FeedItem> items;

        FeedAdapter(List<FeedItem> items) {
            this.items = items;
        }

        @Override
        public FeedItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return inflateViewHolder(viewGroup, type);
        }

        public FeedItemViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
            View view = LayoutInflater.from(activity).inflate(R.layout.queue_feed_item, viewGroup, false);
            return new FeedItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FeedItemViewHolder feedItemViewHolder, int position) {
            bindFeedItem(feedItemViewHolder, position);
        }

        public void bindFeedItem(final FeedItemViewHolder holder, int position) {
            FeedItem item = items.get(position);
            // Types missing from iconByType fall back to the green tick.
            Integer iconId = iconByType.get(item.getFeedItemDetails().getType());
            holder.icon.setImageResource(iconId != null ? iconId : R.drawable.ic_tick_filled_green);
            String message = item.getFeedItemDetails().getMessage();
            Logger.logDebug("message before: " + message);
            // Each blur tag becomes a single marker character that the loop below toggles on. For
            // example, "Token <blur>42</blur> now" becomes "Token <42> now" and renders as "Token
            // ", two blur images and " now". A literal < or > in a message also toggles blurring.
            message = message.replaceAll("<blur>", "<").replaceAll("</blur>", ">");
            Logger.logDebug("message after: " + message);

            // Characters between blur tags are drawn as blur images, spaces stay as they are
            SpannableStringBuilder spanMessage = new SpannableStringBuilder();
            boolean blur = false;
            for (int i = 0; i < message.length(); i++) {
                char c = message.charAt(i);
                if (c == '<') {
                    blur = true;
                } else if (c == '>') {
                    blur = false;
                } else {
                    if (blur && c != ' ') {
                        SpannableString spannable = new SpannableString(String.valueOf(c));
                        Drawable imgDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_blur_text);
                        // ImageSpan draws the drawable within its bounds, so they are set
                        // explicitly to 25 by 25 pixels.
                        imgDrawable.setBounds(0, 0, 25, 25);
                        ImageSpan blurSpan = new ImageSpan(imgDrawable, ImageSpan.ALIGN_BASELINE);
                        spannable.setSpan(blurSpan, 0, spannable.length(), 0);
                        spanMessage.append(spannable);

                        hasBlurText = true;
                    } else {
                        spanMessage.append(c);
                    }
                }
            }

            // The upgrade card takes precedence over delay text. The delay branch passes the raw
            // message, tags included.
            if (hasBlurText) {
                showUpgradeCard();
            } else if (item.getFeedItemDetails().getType().equalsIgnoreCase("queue_delay")) {
                showCardText(item.getFeedItemDetails().getMessage());
            }

            holder.messageText.setText(spanMessage);

            // Timestamps show only for OTP-verified users with an offer price. INVISIBLE keeps the
            // row's space reserved.
            if (UserStore.isOtpVerified(preferences) && UserStore.hasOfferPrice(preferences)) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(item.getTimestamp());
                String date = DateUtils.toIsoString(cal);
                String formatDate = DateUtils.formatDate(date, "hh:mm aa");

                holder.timestampText.setVisibility(View.VISIBLE);
                holder.timestampText.setText(formatDate);
            } else {
                holder.timestampText.setVisibility(View.INVISIBLE);
            }

            // Hides the dotted timeline line above the first row and below the last. A single-item
            // list hides both.
            if (position == 0)
                holder.topLine.setVisibility(View.INVISIBLE);
            else
                holder.topLine.setVisibility(View.VISIBLE);
            if (position == items.size() - 1)
                holder.bottomLine.setVisibility(View.INVISIBLE);
            else
                holder.bottomLine.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (items == null) ? 0 : items.size();
        }

        class FeedItemViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView messageText;
            TextView timestampText;
            View divider;
            ImageView topLine;
            ImageView bottomLine;

            public FeedItemViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.img_feed_item);
                messageText = (TextView) itemView.findViewById(R.id.tv_message);
                timestampText = (TextView) itemView.findViewById(R.id.tv_timestamp);
                divider = itemView.findViewById(R.id.view_divider);
                topLine = (ImageView) itemView.findViewById(R.id.img_line_dotted_top);
                bottomLine = (ImageView) itemView.findViewById(R.id.img_line_dotted_bottom);
            }
        }
    }

    /**
     * Does nothing for users who are not OTP verified. Each call sets a new click listener,
     * replacing the previous one.
     */
    private void showUpgradeCard() {
        if (UserStore.isOtpVerified(preferences)) {
            upgradeCard.setVisibility(View.VISIBLE);
            upgradeLayout.setVisibility(View.VISIBLE);
            feedDescText.setText(getString(R.string.card_description));

            upgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUpgradePricing();
                    // The pricing screen is already started before this check. The analytics event
                    // is sent only while the fragment is still attached.
                    if (isAdded()) {
                        switch (getActivity().getClass().getSimpleName()) {
                            case "BookingStatusActivity":
                                FenritecApplication.getInstance().getAnalyticsTracker().trackLiveFeedUpgradeFromBooking(queueId, tokenId);
                                break;
                            case "BusinessProfileActivity":
                                FenritecApplication.getInstance().getAnalyticsTracker().trackLiveFeedUpgradeFromProfile(queueId);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the card with the given message but hides the upgrade button, for users who are OTP
     * verified.
     */
    private void showCardText(String message) {
        if (UserStore.isOtpVerified(preferences)) {
            upgradeCard.setVisibility(View.VISIBLE);
            upgradeLayout.setVisibility(View.GONE);
            feedDescText.setText(message);
        }
    }

    /**
     * The result comes back to onActivityResult under FreemiumPricingActivityV2.REQUEST_CODE.
     */
    private void openUpgradePricing() {
        Intent intent = new Intent(activity, FreemiumPricingActivityV2.class);
        intent.putExtra("key_type", 100);
        intent.putExtra("show_featured_plans", true);
        intent.putExtra("feature_identifier", "LIVE_FEED_FEATURE");
        startActivityForResult(intent, FreemiumPricingActivityV2.REQUEST_CODE);
    }

    public void onUpgradeSuccess() {
        Logger.logDebug("upgrade success");
        // Recreating the activity rebuilds this fragment, which reloads the feed from the server.
        activity.recreate();
    }

    public void onUpgradeFailed() {
        Logger.logDebug("upgrade failed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either request code is handled. A "success" extra is checked before "failed". Missing
        // data, missing extras or neither key does nothing.
        if (requestCode == FreemiumPricingActivityV2.REQUEST_CODE || requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.containsKey("success")) {
                    Logger.logDebug("payment success");
                    onUpgradeSuccess();
                } else if (extras != null && extras.containsKey("failed")) {
                    Logger.logDebug("payment failed");
                    onUpgradeFailed();
                }
            }
        }
    }
}

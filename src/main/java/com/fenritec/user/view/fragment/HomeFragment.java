/*
 * Builds the home screen as one RecyclerView that mixes marker strings, bookmarked queues, history
 * and businesses, and picks each row's type from the class and text of its item. reloadContent
 * clears the list and adds the marker sections at once. It then starts a request chain of
 * favourites, then history, then the first page of businesses, where each step starts the next
 * from its callbacks; users who are not verified go straight to businesses. Scrolling to the end
 * fetches later pages through loadPage, guarded by canLoadMore, page and hasMore. Filters chosen
 * in the search or filter screens are kept in filters and filterCount, sent to the server or
 * applied on the device, and reported to the host through FiltersCallback. For a user with a live
 * token, the WiFi banner scans for a network listed for that queue and connects to it, tracking
 * progress with a supplicant-state receiver.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.NetworkUtils;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.util.WifiHelper;
import com.fenritec.user.view.activity.AutoCompleteSearchActivity;
import com.fenritec.user.view.activity.BookingStatusActivity;
import com.fenritec.user.view.activity.BusinessProfileActivity;
import com.fenritec.user.view.activity.FiltersActivityV2;
import com.fenritec.user.view.activity.FreemiumPricingActivityV2;
import com.fenritec.user.view.activity.MultiQueueActivity;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.view.activity.ReferFenritecActivity;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.BookmarkQueue;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Filters;
import com.fenritec.user.vo.HistoryQueue;
import com.fenritec.user.vo.SearchQueue;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.offer.Offer;
import com.fenritec.user.vo.wifi.WifiConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Pull-to-refresh reloads the whole list, and the WiFi popup listener starts a connection for
 * action 2. Each network callback and broadcast receiver here first checks isAdded and returns at
 * once when the fragment is detached, so late responses leave views and the adapter alone.
 */
public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, WifiPopupFragment.OnFinishedListener {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    BusinessAdapter adapter;
    /**
     * Holder of the live-tokens row, or of a WiFi row, recorded while binding. WifiScanReceiver
     * writes the scan outcome into the banner views of this holder, so such a row must have been
     * bound before a scan result arrives.
     */
    BusinessAdapter.BusinessViewHolder wifiHolder;
    /**
     * Screen width in pixels, read in onViewCreated; the welcome-plus card takes its height from
     * it.
     */
    private int screenWidth;
    private FiltersCallback callback;
    /**
     * Live tokens followed by upcoming tokens from the latest successful token response; the list
     * is rebuilt on each response and backs the token pager.
     */
    private List<Token> liveTokens;
    /**
     * Networks the server lists for the queue of the first live token. hasKnownNetwork matches
     * scan results against these by SSID. An empty answer also replaces the previous list.
     */
    private List<WifiConfig> wifiConfigs;
    /**
     * First listed network seen in a scan; onPopupAction connects to it, and it stays as set until
     * a later scan finds a match.
     */
    private WifiConfig selectedWifi;
    private WifiHelper wifiConnector;
    /**
     * One-shot receiver for scan results; it unregisters itself on its first broadcast.
     */
    private WifiScanReceiver scanReceiver;
    /**
     * Receiver for supplicant state changes, registered just before a connect and released on
     * success, on a failure after the handshake, before the next connect, or in onDestroy.
     */
    private SupplicantStateReceiver stateReceiver;
    private List<Offer> offers;
    /**
     * Queue id of the token whose WiFi list was loaded; the connect and fail analytics events
     * report it.
     */
    private int wifiQueueId;
    /**
     * Coordinates stored by setCoordinates, 0.0 until it is called. Business requests send them
     * only when the current filters carry coordinates.
     */
    private double longitude;
    private double latitude;

    /**
     * Number of active filter choices as counted in onActivityResult. A value above zero, together
     * with the online-payment choice, turns on the on-device payment filter in every loader. A
     * positive value is sent to the host again in onResume.
     */
    public int filterCount;
    /**
     * Current filter choices; null until the user picks filters and again after onCityChanged. A
     * search result replaces it with a fresh object.
     */
    private Filters filters;

    // For scroll Loading
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Shared with the scroll listeners, which read the child count, the item count and the first
     * visible position from it.
     */
    LinearLayoutManager layoutManager;
    /**
     * Blocks a second page load while one is pending. A scroll that starts a page clears it, as
     * does an empty page or a failed page. Any business response, onResume and reloadContent set
     * it again.
     */
    private boolean canLoadMore = true;

    /**
     * Number of the last page requested. loadBusinesses always fetches page 1 and the scroll
     * listeners pre-increment this field before calling loadPage, so the first request triggered
     * by scrolling asks for page 2.
     */
    int page = 1; // intial page
    /**
     * 1 while more pages may exist, 0 after a page came back empty. While it is 0, appendItems
     * strips a trailing progress row after each add.
     */
    int hasMore = 1;

    /**
     * Name shown in the city row. The empty string means setLocationName has not yet stored a
     * name, which decides whether that method first removes an old city row.
     */
    String cityName = "";

    /**
     * progressView and emptyView are inherited fields used by showProgress, hideView and the error
     * views, so this must run before any of those.
     */
    private void bindViews(View rootView) {
        progressView = rootView.findViewById(R.id.rel_lay_progress_bar);
        emptyView = rootView.findViewById(R.id.rel_lay_empty_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.layout_swipe_refresh);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_business_list);
    }

    /**
     * The host must implement FiltersCallback. Any other host makes attaching fail with a
     * ClassCastException whose message names the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            try {
                callback = (FiltersCallback) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement FiltersCallback");
            }
        }
    }

    /**
     * Same check through the Activity overload, so the callback is set whichever overload the
     * platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            try {
                callback = (FiltersCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement FiltersCallback");
            }
        }
    }

    /**
     * Arguments are an empty bundle; the fragment takes no start-up values and builds its state
     * from preferences and server responses.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The view is inflated without attaching it to the container; all wiring happens in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_homescreen_v2, container, false);
    }

    /**
     * Sends the application's current city id. The result comes back under
     * AutoCompleteSearchActivity.requestCode, where a returned tag replaces any filters already
     * set.
     */
    public void onSearchClicked() {
        Intent intent = new Intent(activity, AutoCompleteSearchActivity.class);
        intent.putExtra("cityId", FenritecApplication.city.getCityId());
        startActivityForResult(intent, AutoCompleteSearchActivity.requestCode);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Current filters travel as Gson JSON under "filters", the same key onActivityResult reads
     * back for request code 1560.
     */
    public void onFilterClicked() {
        Intent intent = new Intent(getActivity(), FiltersActivityV2.class);
        if (filters != null) {
            intent.putExtra("filters", new Gson().toJson(filters));
        }
        startActivityForResult(intent, 1560);
    }

    /**
     * Drops all filters and tells the host the count is 0. The list itself is not reloaded here,
     * so rows loaded with the old city stay until the next reload.
     */
    public void onCityChanged() {
        filters = null;
        filterCount = 0;
        if (callback != null) {
            callback.onFilterCountChanged(filterCount);
        }
    }


    /**
     * Sets up layout, screen metrics, the WiFi helper and refresh, but starts no request; the list
     * is empty until reloadContent or refresh runs.
     */
    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup controls.
        bindViews(view);

        // The progress view stays up until a loader's callback hides it.
        showProgress();
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        // The WiFi helper needs the host activity; loadLiveTokens checks it for null, so the WiFi
        // banner is only considered once the view exists.
        wifiConnector = new WifiHelper(activity);
        swipeRefresh.setOnRefreshListener(this);

    }

    /**
     * Paging is enabled again here. A positive filter count is sent to the host again whenever the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        canLoadMore = true;
        if (filterCount > 0 && callback != null) {
            callback.onFilterCountChanged(filterCount);
        }
        // Send Analytics.
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(getActivity(), "Home Screen", getActivity().getClass().getSimpleName());
    }


    @Override
    public void onStop() {
        super.onStop();
        unregisterWifiReceiver();

    }

    /**
     * A connect still waiting for its state changes keeps its receiver through stop and restart,
     * and releases it here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterStateReceiver();
    }

    /**
     * Rebuilds the list from scratch. The marker rows are added at once in this order: welcome,
     * welcome-plus, one offer variant, live tokens, city name. They therefore sit above the
     * bookmarks, history and businesses that the request chain appends later. For example, a
     * verified user with an offer price, the welcome card already seen and the welcome-plus flag
     * false gets [Offer, LiveToken, CityName] before any response arrives.
     */
    public void reloadContent() {
        // Clearing the backing list keeps the same adapter bound, so later appends and the remove
        // helpers keep working on that one list.
        if (recyclerView.getAdapter() != null || adapter != null) {
            adapter.clearItems();
        }

        // Paging restarts at page 1 with more pages assumed.
        canLoadMore = true;
        page = 1; // reset from here.
        hasMore = 1;

        // Verified users start the chain at favourites, which continues to history and then
        // businesses. Other users request businesses only.
        if (UserStore.isOtpVerified(preferences)) {
            loadFavourites();

        } else {
            loadBusinesses();
        }

        // The welcome card is added until its row has been bound once; binding sets the preference
        // flag to true.
        if (!preferences.getBoolean("com.fenritec.user.data.welcome_new_user_done", false)) {
            addSection("Welcome");
        }

        // Welcome-plus needs a verified user and its flag set; bindWelcomePlusCard clears the flag
        // again.
        if (UserStore.isOtpVerified(preferences) && preferences.getBoolean("com.fenritec.user.data.welcome_fenritec_plus_user", false)) {
            addSection("Welcome Fenritec plus");
        }

        // Only one offer variant stays in the list. Verified users with an offer price get the
        // server offers, and everyone else gets the fixed discount pager. The remove call drops
        // any marker of the other variant.
        if (UserStore.isOtpVerified(preferences) && UserStore.hasOfferPrice(preferences)) {
            addSection("Offer");
            adapter.removeOfferV2Items();
        } else {
            addSection("offer_v2");
            adapter.removeOfferItems();
        }

        // The token request that this row triggers sends the stored user id.
        if (UserStore.isOtpVerified(preferences))
            addSection("LiveToken");

        // setLocationName also adds a CityName row, after removing a trailing one.
        addSection("CityName"); // To show Current Selected city
    }
    /**
     * Public alias of reloadContent.
     */
    public void refresh() { reloadContent(); }

    @Override
    public void onRefresh() {
        // Reset UI.
        reloadContent();
    }

    /**
     * Wraps one marker string in a new one-item list. With no adapter yet, that list becomes the
     * adapter's backing list itself, so every later row is stored in it. Otherwise the marker is
     * appended at the end.
     */
    public void addSection(String header) {
        sectionItems = new ArrayList<>();
        sectionItems.add(header);
        if (recyclerView.getAdapter() != null) {
            appendItems(sectionItems);
        } else {
            adapter = new BusinessAdapter(activity, sectionItems);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Height comes from screen width: screenWidth / 2.1, truncated to int, so a 1080 px wide
     * screen gives 514 px, with an 8 dp top margin. The four promo pages are built with the child
     * fragment manager, so they belong to this fragment.
     */
    private void bindWelcomePlusCard(final BusinessAdapter.BusinessViewHolder holder) {
        holder.welcomePlusContainer.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth / 2.1));
        layoutParams.setMargins(0, AppUtils.dpToPx(8, activity), 0, 0);
        holder.welcomePlusContainer.setLayoutParams(layoutParams);

        FragmentManager fragmentManager = getChildFragmentManager();
        PromoPagerAdapter promoAdapter = new PromoPagerAdapter(fragmentManager);
        holder.welcomePlusPager.setAdapter(promoAdapter);
        holder.welcomePlusIndicator.setViewPager(holder.welcomePlusPager);

        // Closing hides the card and removes the row only if it is still at position 0.
        holder.welcomePlusClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.welcomePlusContainer.setVisibility(View.GONE);
                HomeFragment.this.adapter.removeWelcomePlusItem();
            }
        });

        // The flag is cleared on the first bind, so the next reloadContent does not add this
        // section again.
        preferences.putBoolean("com.fenritec.user.data.welcome_fenritec_plus_user", false);
    }

    /**
     * Asks the server for the WiFi networks of the token's queue. Nothing changes when the request
     * fails, the answer is unsuccessful or the list is empty. With networks listed, the feature
     * and the token status pick the banner. With WIFI_ACCESS and status T_PRESENT a scan starts
     * and WifiScanReceiver fills the banner later. With WIFI_ACCESS and any other status the
     * banner explains marking present. Without the feature the banner offers the upgrade.
     */
    private void loadWifiBanner(final Token token, final BusinessAdapter.BusinessViewHolder holder) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("queueId", token.getQueueId());

        ApiFactory.createDefaultService().getQueueWifi(params, new Callback<BaseVo<List<WifiConfig>>>() {
            @Override
            public void success(BaseVo<List<WifiConfig>> listBaseVo, Response response) {
                if (!isAdded()) return;

                if (!listBaseVo.getSuccess()) {
                    return;
                }

                // Stored before the size check, so the next scan match uses this answer even when
                // it is empty.
                wifiConfigs = listBaseVo.getStatus();
                if (wifiConfigs != null && wifiConfigs.size() > 0) {
                    // Kept for the analytics events sent by the receivers.
                    wifiQueueId = token.getQueueId();

                    if (UserStore.hasFeature(preferences, "WIFI_ACCESS")) {
                        if (token.getStatusType().equals("T_PRESENT")) {
                            // User is queue which has been marked present
                            registerWifiReceiver();

                        } else {
                            // User has purchase WiFi but is not present
                            // show how to mark present
                            holder.wifiCard.setVisibility(View.VISIBLE);
                            holder.wifiTitle.setText(getString(R.string.wifi_banner_present_title));
                            holder.wifiBody.setText(getString(R.string.wifi_banner_present_body, token.getQueueName()));

                            holder.wifiCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Popup id 1; onPopupAction acts only on 2, so this popup does
                                    // not start a connection here.
                                    WifiPopupFragment popupFragment = WifiPopupFragment.newInstance(1);
                                    popupFragment.show(activity.getFragmentManager(), "wifi_popup_mark_present");
                                }
                            });
                        }

                    } else {
                        // User has not purchased WiFi
                        holder.wifiCard.setVisibility(View.VISIBLE);
                        holder.wifiTitle.setText(getString(R.string.wifi_banner_upgrade_title));
                        holder.wifiBody.setText(getString(R.string.wifi_banner_upgrade_body, token.getQueueName()));

                        // Tapping opens the WiFi pricing screen; a success result recreates the
                        // activity through onActivityResult.
                        holder.wifiCard.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWifiPricing();
                                FenritecApplication.getInstance().getAnalyticsTracker().trackWifiUpgradeClicked(token.getQueueId());
                            }
                        });
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                Logger.logDebug("Failed to get wifi config");
            }
        });
    }

    private void registerWifiReceiver() {
        // A receiver an earlier call registered is released before the field takes the new one.
        unregisterWifiReceiver();
        try {
            scanReceiver = new WifiScanReceiver();
            getActivity().registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            Logger.logDebug("WifiBroadcastReceiver registered");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The helper turns WiFi on and starts a scan; the results reach scanReceiver through
        // SCAN_RESULTS_AVAILABLE_ACTION.
        wifiConnector.enableWifi();
        wifiConnector.startWifiScan();
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered, as after the scan receiver released itself; the catch absorbs that and only
     * prints the trace.
     */
    private void unregisterWifiReceiver() {
        try {
            if (scanReceiver != null) {
                getActivity().unregisterReceiver(scanReceiver);
                Logger.logDebug("WifiBroadcastReceiver unregistered");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A connection starts only for id 2, the value the connect banner's popup is created with. It
     * also needs a scan to have chosen selectedWifi first. The state receiver of an earlier connect
     * is released, and the new one is registered before connecting so the first state changes are
     * seen.
     */
    @Override
    public void onPopupAction(int id) {
        switch (id) {
            case 2:
                if (selectedWifi != null) {
                    unregisterStateReceiver();
                    stateReceiver = new SupplicantStateReceiver();
                    getActivity().registerReceiver(stateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                    wifiConnector.connectToNetwork(selectedWifi);
                }
                break;
        }
    }
    /**
     * Delegates to onPopupAction, so both entry points behave the same.
     */
    public void onWifiPopupAction(int id) { onPopupAction(id); }

    /**
     * Uses the same catch as unregisterWifiReceiver for a receiver that is already released.
     */
    private void unregisterStateReceiver() {
        try {
            if (stateReceiver != null) {
                getActivity().unregisterReceiver(stateReceiver);
                Logger.logDebug("WifiBroadcastReceiver unregistered");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * key_type 100 with the feature identifier selects what the pricing screen offers. Its result
     * is handled by the pricing branch of onActivityResult.
     */
    private void openWifiPricing() {
        Intent intent = new Intent(activity, FreemiumPricingActivityV2.class);
        intent.putExtra("key_type", 100);
        intent.putExtra("feature_identifier", "WIFI_ACCESS");
        startActivityForResult(intent, FreemiumPricingActivityV2.requestCode);
    }

    /**
     * Runs each time the offer row is bound, so every bind fetches the offers again. userId is
     * sent only for verified users who hold DISCOUNTS. A failure, an unsuccessful answer or an
     * empty list hides the card and removes every offer marker, so the row leaves the list.
     */
    private void loadOffersCard(final BusinessAdapter.BusinessViewHolder holder) {
        HashMap<String, Object> params = new HashMap<>();
        if (UserStore.isOtpVerified(preferences) && UserStore.hasFeature(preferences,"DISCOUNTS")) {
            params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id",0));
        }

        ApiFactory.createDefaultService().getOffers(params, new Callback<BaseVo<List<Offer>>>() {
            @Override
            public void success(BaseVo<List<Offer>> listBaseVo, Response response) {
                if (!isAdded()) return;

                if (!listBaseVo.getSuccess()) {
                    holder.offersCard.setVisibility(View.GONE);
                    holder.offersIndicator.setVisibility(View.GONE);
                    adapter.removeOfferItems();
                    return;
                }
                offers = listBaseVo.getStatus();
                if (offers != null && offers.size() > 0) {
                    holder.offersCard.setVisibility(View.VISIBLE);
                    holder.offersIndicator.setVisibility(View.VISIBLE);
                    // Each response gets a new pager adapter built with the child fragment
                    // manager; the indicator is attached after the pager has its adapter.
                    OfferPagerAdapter offerAdapter = new OfferPagerAdapter(getChildFragmentManager(), offers);
                    holder.offersPager.setAdapter(offerAdapter);
                    offerAdapter.notifyDataSetChanged();
                    holder.offersIndicator.setViewPager(holder.offersPager);

                    Logger.logDebug("adapter set");

                } else {
                    holder.offersCard.setVisibility(View.GONE);
                    holder.offersIndicator.setVisibility(View.GONE);
                    adapter.removeOfferItems();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                holder.offersCard.setVisibility(View.GONE);
                holder.offersIndicator.setVisibility(View.GONE);
                adapter.removeOfferItems();
                Logger.logDebug("Failed to get offers");
            }
        });
    }
    /**
     * Fixed two-page pager with no request. The footer opens discounts pricing for verified users
     * and otherwise a login prompt tagged "discounts_flow". The click is tracked in both cases.
     */
    private void loadDiscountsCard(final BusinessAdapter.BusinessViewHolder holder) {
        holder.offersV2Card.setVisibility(View.VISIBLE);

        InfoPagerAdapter infoPagerAdapter = new InfoPagerAdapter(getChildFragmentManager());
        holder.offersV2Pager.setAdapter(infoPagerAdapter);
        holder.offersV2Indicator.setViewPager(holder.offersV2Pager);

        holder.offersV2Footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserStore.isOtpVerified(preferences)) {
                    openDiscountsPricing();

                } else {
                    LoginPromptDialogFragment fragment = LoginPromptDialogFragment.newInstance("discounts_flow");
                    fragment.show(activity.getFragmentManager(), "login_dialog_for_discounts");
                }

                FenritecApplication.getInstance().getAnalyticsTracker().trackDiscountsClicked();
            }
        });
    }

    private void openDiscountsPricing() {
        Intent intent = new Intent(activity, FreemiumPricingActivityV2.class);
        intent.putExtra("key_type", 100);
        intent.putExtra("feature_identifier", "DISCOUNTS");
        startActivityForResult(intent, FreemiumPricingActivityV2.requestCode);
    }

    /**
     * Fetches the user's tokens each time the live-tokens row binds. Live tokens come first and
     * upcoming ones after them, in one pager. The WiFi banner is considered only for the first
     * live token, and only when the user is verified and not already on WiFi; upcoming tokens
     * alone never start it.
     */
    private void loadLiveTokens(final BusinessAdapter.BusinessViewHolder holder) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().getUserTokens(params, new Callback<BaseVo<TokenList>>() {
            @Override
            public void success(BaseVo<TokenList> listBaseVo, Response response) {
                if (!isAdded()) return;

                // An unsuccessful answer hides the banner and the container, and removes the row
                // only if it is the last item in the list.
                if (!listBaseVo.getSuccess()) {
                    holder.wifiCard.setVisibility(View.GONE);
                    holder.liveTokenContainer.setVisibility(View.GONE);
                    adapter.removeLiveTokensItem();
                    return;
                }

                liveTokens = new ArrayList<>();

                // Adding Live Tokens
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().getLiveTokens() != null)
                        && (listBaseVo.getStatus().getLiveTokens().size() > 0)) {
                    liveTokens.addAll(listBaseVo.getStatus().getLiveTokens());

                    // Show WiFi banner only if user has Live Tokens
                    if (UserStore.isOtpVerified(preferences) && wifiConnector != null && !wifiConnector.isWifiConnected()) {
                        // At this point index 0 is the first live token, because upcoming tokens
                        // are added only afterwards.
                        loadWifiBanner(liveTokens.get(0), holder);
                    } else {
                        holder.wifiCard.setVisibility(View.GONE);
                    }
                }

                // Adding Upcoming Tokens
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().getUpcomingTokens() != null)
                        && (listBaseVo.getStatus().getUpcomingTokens().size() > 0)) {
                    liveTokens.addAll(listBaseVo.getStatus().getUpcomingTokens());
                }

                // For example, one live and two upcoming tokens give three pages with the
                // indicator shown. A single token hides the indicator with INVISIBLE, which keeps
                // its space in the layout.
                if (liveTokens.size() > 0) {
                    holder.liveTokenContainer.setVisibility(View.VISIBLE);
                    TokenPagerAdapter tokenAdapter = new TokenPagerAdapter(getChildFragmentManager(), liveTokens);
                    holder.liveTokenPager.setAdapter(tokenAdapter);
                    tokenAdapter.notifyDataSetChanged();

                    if (liveTokens.size() > 1) {
                        holder.liveTokenIndicator.setVisibility(View.VISIBLE);
                        holder.liveTokenIndicator.setViewPager(holder.liveTokenPager);
                    } else {
                        holder.liveTokenIndicator.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // No tokens of either kind: the card is hidden and a trailing live-tokens row
                    // removed.
                    holder.wifiCard.setVisibility(View.GONE);
                    holder.liveTokenContainer.setVisibility(View.GONE);
                    adapter.removeLiveTokensItem();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                holder.wifiCard.setVisibility(View.GONE);
                holder.liveTokenContainer.setVisibility(View.GONE);
                adapter.removeLiveTokensItem();
                Logger.logDebug("Failed to get live tokens");
            }
        });
    }


    /**
     * Ignored until the fragment is added. The first name appends a city row. Later names first
     * remove the last row if it is a city row, then append a new one, so the row moves to the end
     * with the new name.
     */
    public void setLocationName(String cityName) {
        if (!isAdded()) return;

        if (this.cityName.isEmpty()) {
            this.cityName = cityName;
            addSection("CityName");
        } else {
            adapter.removeCityItem();
            this.cityName = cityName;
            addSection("CityName");
        }

    }

    /**
     * Only stores the values; they take effect on the next business request whose filters carry
     * coordinates.
     */
    public void setCoordinates(double latitude, double longitude) {
        if (!isAdded()) return;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * sectionItems is the list of the latest addSection call. bookmarkItems and historyItems hold
     * the favourites and the history kept for display, and both business loaders leave out
     * businesses found in them.
     */
    ArrayList<Object> sectionItems, bookmarkItems, historyItems;

    /**
     * First step of the chain for verified users. Every callback that finds the fragment added
     * goes on to loadHistory, so a favourites failure still shows history and businesses.
     */
    private void loadFavourites() {
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().getFavourites(params, new Callback<BaseVo<List<BookmarkQueue>>>() {
            @Override
            public void success(BaseVo<List<BookmarkQueue>> listBaseVo, Response response) {
                if (!isAdded()) return;
                hideProgress();

                if (!listBaseVo.getSuccess()) {
                    loadHistory();
                    return;
                }
                // Replaced only on a successful answer.
                bookmarkItems = new ArrayList<>();
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().size() > 0)) {

                    // Only the online-payment filter is applied on the device; tags, locations and
                    // coordinates go to the server in loadBusinesses. In both branches, bookmarks
                    // whose city differs from the selected city (ignoring case) are dropped.
                    if (filterCount > 0 && filters != null && filters.isOnlinePaymentSelected()) {
                        for (BookmarkQueue item : listBaseVo.getStatus()) {
                            // Filters priority is highest. And if any filter is applied, then wipe out all data of old API response
                            // and add only selected filtered data
                            if ((filters.isOnlinePaymentSelected() && item.getEnablePayments() == 1) && item.getCityName().equalsIgnoreCase(FenritecApplication.city.getCityName())) {

                                bookmarkItems.add(item);

                            }

                        }

                    } else {
                        for (BookmarkQueue item : listBaseVo.getStatus()) {
                            if (item.getCityName().equalsIgnoreCase(FenritecApplication.city.getCityName())) {
                                bookmarkItems.add(item);
                            }
                        }
                    }

                    // Appended as BookmarkQueue objects, which getItemViewType shows as bookmark
                    // rows.
                    if (bookmarkItems.size() > 0) {
                        appendItems(bookmarkItems);
                    }
                }

                loadHistory();

            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                hideProgress();
                loadHistory();
            }
        });
    }


    /**
     * Adds at most one history row, and only when none of the history businesses is already
     * bookmarked. For example, bookmarks with business ids [4] and history ids [9, 4] give
     * sizeMatched 1 and no row. Bookmarks [4] and history [9, 7] give 0 and a row for business 9.
     */
    private void loadHistory() {
        showProgress();

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().getHistoryList(params, new Callback<BaseVo<List<HistoryQueue>>>() {
            @Override
            public void success(BaseVo<List<HistoryQueue>> listBaseVo, Response response) {
                if (!isAdded()) return;
                hideProgress();
                historyItems = new ArrayList<>();
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().size() > 0)) {

                    // Same on-device online-payment rule as for favourites, here also limited to
                    // the selected city.
                    if (filterCount > 0 && filters != null && filters.isOnlinePaymentSelected()) {
                        for (HistoryQueue item : listBaseVo.getStatus()) {
                            if ((filters.isOnlinePaymentSelected() && item.getEnablePayments() == 1) && item.getCityName().equalsIgnoreCase(FenritecApplication.city.getCityName())) {
                                historyItems.add(item);
                            }

                        }

                    } else {
                        // Without the payment filter every history item is kept whatever its city;
                        // the city check below looks only at the first item.
                        historyItems.addAll(listBaseVo.getStatus());
                    }
                }


                if (historyItems != null && historyItems.size() > 0) {
                    int sizeMatched = 0;

                    // History is shown only when its first item belongs to the selected city
                    if (((HistoryQueue) historyItems.get(0)).getCityName().equalsIgnoreCase(FenritecApplication.city.getCityName())) {

                        if (bookmarkItems != null && bookmarkItems.size() != 0) {
//                          check against bookmark clinic list

                            for (Object bookmarkItem : bookmarkItems) {
                                for (Object historyItem : historyItems) {

                                    // Ids are compared with intValue, so equal values match even
                                    // when the Integer objects differ; the break leaves only the
                                    // inner loop, and one match is enough.
                                    if (((BookmarkQueue) bookmarkItem).getBusinessId().intValue() == ((HistoryQueue) historyItem).getBusinessId().intValue()) {
                                        sizeMatched = 1;
                                        break;
                                    }
                                }


                            }
                        }

                        Logger.logDebug("SIZE History::" + sizeMatched);
                        if (sizeMatched == 0) {
                            //Show only first history item
                            historyItems.clear();
                            // historyItems is refilled with the full response, not the filtered
                            // one. The history row binds only historyItems.get(0), and
                            // loadBusinesses and loadPage keep that business out of the list.
                            historyItems.addAll(listBaseVo.getStatus());
                            addSection("History");
                        } else {
                            // No history row, so no business is kept out of the list for it.
                            historyItems.clear();
                        }
                    }

                }
                loadBusinesses();


            }

            // A failure still continues to the business list.
            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                loadBusinesses();

            }
        });
    }

    /**
     * Fetches page 1 (limit 10, categoryId 1) for the current city with the filters the server
     * handles. The result is then trimmed on the device: the online-payment filter, bookmarked
     * businesses and the business of the first history item are removed, so no business shows
     * twice. An Integer 1 is appended after the list, and getItemViewType shows it as the suggest
     * row.
     */
    public void loadBusinesses() {
        hideView(emptyView);
        showProgress();
        HashMap<String, Object> params = new HashMap<>();
        params.put("categoryId", 1);
        params.put("page", 1);
        params.put("limit", 10);

        if (filters != null) {
            if (filters.getSelectedTagId() != null) {
                params.put("tags", filters.getSelectedTagId());
            }
            // Location ids are joined with commas and no spaces: [3, 5, 8] becomes "3,5,8", and a
            // single id 5 becomes "5".
            if (filters.getSelectedLocationIds() != null && filters.getSelectedLocationIds().size() > 0) {
                String locationIds = "";
                for (Iterator<Integer> iterator = filters.getSelectedLocationIds().iterator(); iterator.hasNext(); ) {
                    locationIds += iterator.next();
                    if (iterator.hasNext()) {
                        locationIds += ",";
                    }
                }
                params.put("location", locationIds);
            }
            // The filter's own coordinates only act as a switch. The values sent are those last
            // passed to setCoordinates, or 0.0 if it was never called.
            if (filters.getLatitude() != null) {
                params.put("latitude", latitude);
            }
            if (filters.getLongitude() != null) {
                params.put("longitude", longitude);
            }
        }
        params.put("cityId", FenritecApplication.city.getCityId());

        ApiFactory.createDefaultService().getBusinessList(params, new Callback<BaseVo<List<Business>>>() {
            @Override
            public void success(BaseVo<List<Business>> listBaseVo, Response response) {
                if (!isAdded()) return;
                hideProgress();
                // Any response ends the pull-to-refresh spinner.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Enabled again here because the scroll listener cleared it when it started a
                // page.
                canLoadMore = true;

                if (!listBaseVo.getSuccess()) {
                    showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
                    return;
                }
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().size() > 0)) {

                    List<Object> newBusinessList = new ArrayList<>();

                    if (filterCount > 0 && filters != null && filters.isOnlinePaymentSelected()) {
                        // Filters priority is highest. And if any filter is applied, then wipe out all data of old API response
                        // and add only selected filtered data
                        for (Business business : listBaseVo.getStatus()) {

                            if (filters.isOnlinePaymentSelected() && business.getEnablePayments() == 1) {
                                newBusinessList.add(business);
                            }
                        }


                        // With the payment filter on and nothing left, the not-found error is
                        // shown and nothing is appended.
                        if (newBusinessList.size() == 0) {
                            showError(getString(R.string.businesses_not_found),
                                    getString(R.string.currently_no_businesses),
                                    R.drawable.ic_error_not_found, null);

                            return;
                        }


                    } else {
                        newBusinessList.addAll(listBaseVo.getStatus());
                    }

                    if (bookmarkItems != null && bookmarkItems.size() != 0) {
                        // removes items which are already bookmarked
                        List<Business> bookmarkedBusinesses = new ArrayList<>();

                        for (Object businessItem : newBusinessList) {
                            for (Object bookmarkItem : bookmarkItems) {
                                if (((Business) businessItem).getBusinessId().intValue() == ((BookmarkQueue) bookmarkItem).getBusinessId().intValue()) {
                                    bookmarkedBusinesses.add((Business) businessItem);
                                    break;
                                }
                            }


                        }

                        // bookmarkedBusinesses holds the same instances taken from newBusinessList, so
                        // removeAll matches each one against itself.
                        newBusinessList.removeAll(bookmarkedBusinesses);

                    }

                    // Only historyItems.get(0) is compared, through subList(0, 1). Business ids
                    // [1, 2, 3] with a first history business 2 leave [1, 3].
                    if (historyItems != null && historyItems.size() != 0) {
                        List<Object> businessesWithoutHistory = new ArrayList<>();
                        businessesWithoutHistory.clear();
                        for (Object businessItem : newBusinessList) {

                            for (Object historyItem : historyItems.subList(0, 1)) {
                                if (!((Business) businessItem).getBusinessId().equals(((HistoryQueue) historyItem).getBusinessId())) {
                                    businessesWithoutHistory.add(businessItem);
                                }

                            }

                        }


                        newBusinessList.clear();
                        newBusinessList.addAll(businessesWithoutHistory);
                    }

                    // With an adapter already bound, old business rows and a trailing suggest row
                    // are removed first. A refresh therefore replaces the businesses rather than
                    // stacking them, while markers and bookmarks stay.
                    if (recyclerView.getAdapter() != null) {
                        adapter.removeBusinessItems();
                        adapter.removeSuggestItem();
                        // The Integer 1 goes last so it is the trailing suggest row; loadPage
                        // removes it before adding the next page.
                        newBusinessList.add(1);
                        appendItems(newBusinessList);
                    } else {
                        newBusinessList.add(1);
                        showList(newBusinessList);
                    }
                } else {
                    showError(getString(R.string.businesses_not_found),
                            getString(R.string.currently_no_businesses),
                            R.drawable.ic_error_not_found, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                hideProgress();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // A three-entry result is read as title, message and drawable resource id as a
                // decimal string. Any other shape falls back to the generic error.
                ArrayList<Object> errorMessages = ErrorHelper.buildErrorMessages(activity, error);
                if ((errorMessages != null) && (errorMessages.size() == 3)) {
                    int errorCode = 0;
                    if ((error != null) && (error.getResponse() != null)) {
                        errorCode = error.getResponse().getStatus();
                    }
                    showErrorInView(emptyView, errorMessages.get(0).toString(), errorMessages.get(1).toString(),
                            Integer.parseInt(errorMessages.get(2).toString()), retryListener);
                } else {
                    showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
                }
            }
        });
    }

    /**
     * Hides the empty view and runs the whole reload again, including sections and the request
     * chain.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            emptyView.setVisibility(View.GONE);
            reloadContent();
        }
    };


    /**
     * Loads one more page for the scroll listeners. The trailing suggest row is removed, and a
     * "Loading" string is appended, which shows as a progress row because it matches no other
     * marker. The request uses the same filters and limit as loadBusinesses, with the given page
     * number.
     */
    public void loadPage(int page) {

        hideView(emptyView);
        adapter.removeSuggestItem();

        final ArrayList<Object> loading = new ArrayList<>();
        loading.add("Loading");
        // Add to last item position
        appendItems(loading);

        HashMap<String, Object> params = new HashMap<>();
        params.put("categoryId", 1);
        params.put("page", page);
        params.put("limit", 10);

        if (filters != null) {
            if (filters.getSelectedTagId() != null) {
                params.put("tags", filters.getSelectedTagId());
            }
            if (filters.getSelectedLocationIds() != null && filters.getSelectedLocationIds().size() > 0) {
                String locationIds = "";
                for (Iterator<Integer> iterator = filters.getSelectedLocationIds().iterator(); iterator.hasNext(); ) {
                    locationIds += iterator.next();
                    if (iterator.hasNext()) {
                        locationIds += ",";
                    }
                }
                params.put("location", locationIds);
            }
            if (filters.getLatitude() != null) {
                params.put("latitude", latitude);
            }
            if (filters.getLongitude() != null) {
                params.put("longitude", longitude);
            }
        }

        params.put("cityId", FenritecApplication.city.getCityId());

        ApiFactory.createDefaultService().getBusinessList(params, new Callback<BaseVo<List<Business>>>() {
            @Override
            public void success(BaseVo<List<Business>> listBaseVo, Response response) {
                if (!isAdded()) return;
                // The suggest row was already removed before the request, so this normally finds
                // nothing. The progress row is then the last item and is removed.
                adapter.removeSuggestItem();
                adapter.removeProgressItem();

                canLoadMore = true;

                if (!listBaseVo.getSuccess()) {
                    showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
                    return;
                }
                if ((listBaseVo.getStatus() != null) && (listBaseVo.getStatus().size() > 0)) {

                    List<Object> newBusinessList = new ArrayList<>();

                    if (filterCount > 0 && filters != null && filters.isOnlinePaymentSelected()) {
                        // Filters priority is highest. And if any filter is applied, then wipe out all data of old API response
                        // and add only selected filtered data
                        for (Business business : listBaseVo.getStatus()) {

                            if (filters.isOnlinePaymentSelected() && business.getEnablePayments() == 1) {
                                newBusinessList.add(business);
                            }
                        }


                        // Trace: loading holds ["Loading"] and becomes ["Loading", 1], and hasMore
                        // is 0. appendItems adds "Loading" and strips it at once as a trailing
                        // progress row, then adds 1 as the suggest row. The list ends with a
                        // suggest row and paging stops.
                        if (newBusinessList.size() == 0) {
                            adapter.removeProgressItem();
                            loading.add(1);
                            hasMore = 0;
                            canLoadMore = false; // restrict the loading of list on app laod
                            appendItems(loading);


                            return;
                        }


                    } else {
                        newBusinessList.addAll(listBaseVo.getStatus());
                    }

                    // Bookmarked and history businesses are removed the same way as in
                    // loadBusinesses, so later pages repeat neither.
                    if (bookmarkItems != null && bookmarkItems.size() != 0) {
                        // removes items which are already bookmarked
                        List<Business> bookmarkedBusinesses = new ArrayList<>();

                        for (Object businessItem : newBusinessList) {
                            for (Object bookmarkItem : bookmarkItems) {
                                if (((Business) businessItem).getBusinessId().intValue() == ((BookmarkQueue) bookmarkItem).getBusinessId().intValue()) {
                                    bookmarkedBusinesses.add((Business) businessItem);
                                    break;
                                }
                            }


                        }

                        newBusinessList.removeAll(bookmarkedBusinesses);

                    }
                    if (historyItems != null && historyItems.size() != 0) {
                        List<Object> businessesWithoutHistory = new ArrayList<>();
                        businessesWithoutHistory.clear();
                        for (Object businessItem : newBusinessList) {

                            for (Object historyItem : historyItems.subList(0, 1)) {
                                if (!((Business) businessItem).getBusinessId().equals(((HistoryQueue) historyItem).getBusinessId())) {
                                    businessesWithoutHistory.add(businessItem);
                                }

                            }

                        }


                        newBusinessList.clear();
                        newBusinessList.addAll(businessesWithoutHistory);
                    }

                    // The page is appended without a suggest row; the next scroll to the end asks
                    // for the following page.
                    appendItems(newBusinessList);
                } else {
                    // NO more records
                    adapter.removeProgressItem();
                    // Same ending as an empty filtered page: a suggest row closes the list and
                    // paging stops.
                    loading.add(1);
                    hasMore = 0;
                    canLoadMore = false; // restrict the loading of list on app laod
                    appendItems(loading);


                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                // After a failed page canLoadMore stays false, so scrolling does not retry.
                // reloadContent or onResume enable it again.
                canLoadMore = false;
                adapter.removeProgressItem();
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
            }
        });

    }

    /**
     * Adds each item at the end of the adapter's list; without an adapter the items are dropped.
     * While hasMore is 0, a trailing progress row is stripped after each add. Each call also
     * registers a scroll listener that starts the next page.
     */
    private void appendItems(List<Object> recyclerViewItems) {
        Logger.logDebug("Check  Update");
        if (recyclerView.getAdapter() != null) {
            BusinessAdapter businessAdapter = (BusinessAdapter) recyclerView.getAdapter();

            for (Object item : recyclerViewItems) {
                businessAdapter.addItem(item);
                if (hasMore == 0) {
                    businessAdapter.removeProgressItem();
                }
            }

        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can trigger a page; upward scrolls and layout passes with
                // dy 0 are ignored.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // Example: four visible rows starting at position 8 in a 12-row list give
                        // 8 + 4 = 12, which is at least 12, so page is incremented and loaded.
                        // canLoadMore is cleared first so further scroll events wait for that
                        // response.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            canLoadMore = false;

                            Logger.logDebug("...We reach Last Item!");

                            loadPage(++page); //load next page


                        }
                    }
                }
            }
        });
    }

    /**
     * When it creates the adapter, the given list becomes its backing list. The scroll listener
     * uses the same end-of-list rule as in appendItems.
     */
    private void showList(List<Object> newBusinessList) {
        if (recyclerView.getAdapter() != null) {
            appendItems(newBusinessList);
        } else {
            adapter = new BusinessAdapter(activity, newBusinessList);
            recyclerView.setAdapter(adapter);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            canLoadMore = false;

                            Logger.logDebug("...We reach Last Item!");

                            loadPage(++page); //load next page

                        }
                    }
                }
            }
        });
    }


    /**
     * Each branch checks its own request code, so a result reaches only its matching branch; the
     * two payment-related codes share the last branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AutoCompleteSearchActivity.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            Logger.logDebug("return from search activity");
            Bundle bundle = data.getExtras();

            // filters is replaced before the tag check, so any successful search result drops
            // earlier filters. The count, the host and the list update only when the extras carry
            // a "tag".
            filters = new Filters(); // reset

            if (bundle != null && bundle.containsKey("tag")) {
                String tagId = bundle.getString("tag");
                Logger.logDebug("tag: " + tagId);
                filterCount = 0;
                // An empty tag leaves the count at 0 and sets no tag filter, but the list still
                // reloads. A non-empty tag must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException.
                if (!TextUtils.isEmpty(tagId)) {
                    filters.setSelectedTagId(Integer.valueOf(tagId));
                    filterCount = 1;
                }

                if (callback != null) {
                    callback.onFilterCountChanged(filterCount);
                }
                reloadContent();

                // Send Analytics.
                FenritecApplication.getInstance().getAnalyticsTracker().trackFiltersApplied("clinic", filters);
            }
        }
        // 1560 must match the request code used in onFilterClicked.
        if (requestCode == 1560 && resultCode == Activity.RESULT_OK && data != null) {
            Logger.logDebug("return from filters activity");
            Bundle bundle = data.getExtras();
            if (bundle == null) return;

            // The count is rebuilt from scratch. Online payment counts 1, a tag 1, each location
            // id 1, and a full coordinate pair 1. For example, online payment, tag 7 and locations
            // [3, 5] give 4.
            filterCount = 0;

            if (bundle.containsKey("filters")) {
                // The extra must hold Filters JSON that Gson turns into a non-null object, since
                // the checks below call methods on it.
                filters = new Gson().fromJson(bundle.getString("filters"), Filters.class);
                if (filters.isOnlinePaymentSelected()) {
                    filterCount++;
                }
                if (filters.getSelectedTagId() != null) {
                    filterCount++;
                }
                if (filters.getSelectedLocationIds() != null && filters.getSelectedLocationIds().size() > 0) {
                    filterCount += filters.getSelectedLocationIds().size();
                }
                if (filters.getLatitude() != null && filters.getLongitude() != null) {
                    filterCount++;
                }
            }

            if (callback != null) {
                callback.onFilterCountChanged(filterCount);
            }
            reloadContent();

            // Send analytics.
            FenritecApplication.getInstance().getAnalyticsTracker().trackFiltersApplied("clinic", filters);
        }
        if (requestCode == BusinessProfileActivity.REQUEST_CODE) {
            Logger.logDebug("return from queue profile");
            // Reloads only when the profile screen returns OK with a "booking_done" extra.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("booking_done")) {
                    reloadContent();
                }
            }
        }
        if (requestCode == MultiQueueActivity.requestCode) {
            Logger.logDebug("return from multi queue activity");
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("booking_done")) {
                    reloadContent();
                }
            }
        }
        // The booking status screen triggers a reload whatever its result code or data.
        if (requestCode == BookingStatusActivity.REQUEST_CODE_ACTIVITY) {
            Logger.logDebug("return from Booking status activity");
            reloadContent();
        }

        // A "success" extra recreates the activity and a "failed" extra only logs; a result with
        // neither extra changes nothing.
        if (requestCode == FreemiumPricingActivityV2.requestCode
                || requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("success")) {
                    Logger.logDebug("payment success");
                    onUpgradeSuccess();

                } else if (bundle != null && bundle.containsKey("failed")) {
                    Logger.logDebug("payment failed");
                    onUpgradeFailed();
                }
            }
        }
    }

    /**
     * Recreating the host activity rebuilds this fragment and its list, so rows that depend on
     * features are read again.
     */
    public void onUpgradeSuccess() {
        Logger.logDebug("upgrade success");
        activity.recreate();
    }


    public void onUpgradeFailed() {
        Logger.logDebug("upgrade failed");
    }


    /**
     * Works on one list of mixed objects, where the row type at each position comes from the
     * object there through getItemViewType. Adding, removing and binding all depend on that
     * mapping. displayItems points at the same list as items.
     */
    private class BusinessAdapter extends RecyclerView.Adapter {
        private List<Object> items;
        private List<Object> displayItems;
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            BusinessViewHolder holder = (BusinessViewHolder) viewHolder;
            bindViewHolder(holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateHolder(viewGroup, i);
        }

        /**
         * The given list is stored as is, not copied, so the caller's list and the adapter's rows
         * are the same object.
         */
        BusinessAdapter(Context context, List<Object> items) {
            this.context = context;
            this.items = items;
            this.displayItems = items;
        }

        // single item ---
        public void addItem(Object item) {
            // Appends at the current end and notifies that single position.
            insertItem(item, items.size());
        }

        // insert item
        public void insertItem(Object item, int position) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Looks only at the last row. With an empty list, getItemViewType(-1) catches the index
         * error and returns -1, so nothing is removed.
         */
        public void removeProgressItem() {
            try {
                if (getItemViewType(items.size() - 1) == BusinessViewHolder.TYPE_PROGRESS) {
                    removeItemAt(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Removes the live-tokens row only when it is the last item.
         */
        public void removeLiveTokensItem() {
            try {
                if (getItemViewType(items.size() - 1) == BusinessViewHolder.TYPE_LIVE_TOKEN) {
                    removeItemAt(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Removes the welcome-plus row only when it sits at position 0.
         */
        public void removeWelcomePlusItem() {
            try {
                if (getItemViewType(0) == BusinessViewHolder.TYPE_WELCOME_PLUS) {
                    removeItemAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void removeSuggestItem() {
            try {
                if (getItemViewType(items.size() - 1) == BusinessViewHolder.TYPE_SUGGEST) {
                    removeItemAt(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Removes every "offer" marker anywhere in the list, ignoring case. "offer_v2" does not
         * match because whole strings are compared. A full refresh follows because several
         * positions may shift.
         */
        public void removeOfferItems() {
            try {
                for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
                    Object object = iterator.next();
                    if (object instanceof String) {
                        if (((String) object).equalsIgnoreCase("offer")) {
                            iterator.remove();
                        }
                    }
                }
                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Mirror of removeOfferItems for "offer_v2" markers only.
         */
        public void removeOfferV2Items() {
            try {
                for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
                    Object object = iterator.next();
                    if (object instanceof String) {
                        if (((String) object).equalsIgnoreCase("offer_v2")) {
                            iterator.remove();
                        }
                    }
                }
                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes the WiFi row only when it is the last item.
         */
        public void removeWifiItem() {
            try {
                if (getItemViewType(items.size() - 1) == BusinessViewHolder.TYPE_WIFI) {
                    removeItemAt(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes the welcome row only when it sits at position 0.
         */
        public void removeWelcomeItem() {
            try {
                if (getItemViewType(0) == BusinessViewHolder.TYPE_WELCOME_FENRITEC) {
                    removeItemAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Removes the city row only when it is the last item; setLocationName relies on this
         * before adding a new one.
         */
        public void removeCityItem() {
            try {
                if (getItemViewType(items.size() - 1) == BusinessViewHolder.TYPE_CITY_NAME) {
                    removeItemAt(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // single item
        public void removeItemAt(int position) {
            // The removal notice is followed by a full refresh, so rows after the removed one are
            // bound again with their new positions.
            items.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }

        // remove all items
        public void clearItems() {
            // The list object is kept, only emptied, so the adapter stays bound to the same
            // backing list.
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Removes only Business objects; markers, bookmarks and the suggest Integer stay.
         */
        public void removeBusinessItems() {
            for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                if (object instanceof Business) {
                    iterator.remove();
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Business, bookmark and history rows share one layout; a view type not listed leaves
         * itemView null.
         */
        public BusinessViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
            View itemView = null;
            Context context = viewGroup.getContext();
            switch (viewType) {
                case BusinessViewHolder.TYPE_BUSINESS:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_business_list, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_PROGRESS:
                    itemView = LayoutInflater.from(context).inflate(R.layout.list_view_more_progress, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_WELCOME_PLUS:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_welcome_fenritec_plus, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_WELCOME_FENRITEC:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_welcome_card, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_SUGGEST:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_suggest_doctor, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_OFFER:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_offer_card, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_OFFER_V2:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_offer_card_v2, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_WIFI:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_wifi_card, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_LIVE_TOKEN:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_live_tokens, viewGroup, false);
                    break;

                case BusinessViewHolder.TYPE_CITY_NAME:
                    itemView = LayoutInflater.from(context).inflate(R.layout.row_item_city_name, viewGroup, false);
                    break;

                case BusinessViewHolder.TYPE_HISTORY:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_business_list, viewGroup, false);
                    break;
                case BusinessViewHolder.TYPE_BOOKMARK:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_business_list, viewGroup, false);
                    break;
                default:
                    break;
            }
            return new BusinessViewHolder(itemView, viewType);
        }

        /**
         * Binds by the type derived from the item. Offer, live-token and welcome-plus rows start
         * requests or set preferences on every bind, not just on the first one.
         */
        public void bindViewHolder(BusinessViewHolder holder, int position) {
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case BusinessViewHolder.TYPE_BUSINESS:
                    // Business rows show tags, payment and favourite marks. INVISIBLE rather than
                    // GONE keeps the row layout the same whether or not a value is present.
                    final Business business = (Business) items.get(position);
                    holder.nameText.setText(business.getBusinessName());
                    holder.locationText.setText(business.getLocation());

                    if (!TextUtils.isEmpty(business.getTags())) {
                        holder.specialistText.setVisibility(View.VISIBLE);
                        holder.specialistText.setText(business.getTags());
                    } else {
                        holder.specialistText.setVisibility(View.INVISIBLE);
                    }

                    if (business.getEnablePayments() == 1) {
                        holder.onlinePaymentText.setVisibility(View.VISIBLE);
                    } else {
                        holder.onlinePaymentText.setVisibility(View.INVISIBLE);
                    }

                    if (business.getIsFavorite() == 1) {
                        holder.bookmarkIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.bookmarkIcon.setVisibility(View.INVISIBLE);
                    }

                    // Picasso loads the URL with spaces encoded and shows the placeholder while
                    // loading; an empty image field shows the placeholder alone.
                    if (!TextUtils.isEmpty(business.getImage())) {
                        Picasso.with(context)
                                .load(DialogUtils.encodeSpaces(business.getImage()))
                                .placeholder(R.drawable.placeholder_clinic)
                                .into(holder.profileImage);
                    } else {
                        holder.profileImage.setImageResource(R.drawable.placeholder_clinic);
                    }
                    holder.rootView.setTag(position);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Offline taps show a dialog instead of starting the queue request.
                            if (!NetworkUtils.isConnected(context)) {

                                DialogUtils.showAlertDialog(context,
                                        context.getString(R.string.no_internet),
                                        context.getString(R.string.please_connect_to_internet),
                                        context.getString(R.string.label_ok), null, null, null, true);
                                return;
                            }

                            openBusinessQueue(business);
                        }
                    });
                    break;
                case BusinessViewHolder.TYPE_BOOKMARK:
                    final BookmarkQueue bookmark = (BookmarkQueue) items.get(position);
                    holder.nameText.setText(bookmark.getQueueName());
                    holder.locationText.setText(bookmark.getLocationName());
                    if (!TextUtils.isEmpty(bookmark.getTags())) {
                        holder.specialistText.setVisibility(View.VISIBLE);
                        holder.specialistText.setText(bookmark.getTags());
                    } else {
                        holder.specialistText.setVisibility(View.INVISIBLE);
                    }

                    if (bookmark.getEnablePayments() == 1) {
                        holder.onlinePaymentText.setVisibility(View.VISIBLE);
                    } else {
                        holder.onlinePaymentText.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(bookmark.getProfileImage())) {
                        Picasso.with(context)
                                .load(DialogUtils.encodeSpaces(bookmark.getProfileImage()))
                                .placeholder(R.drawable.placeholder_clinic)
                                .into(holder.profileImage);
                    } else {
                        holder.profileImage.setImageResource(R.drawable.placeholder_clinic);
                    }
                    holder.rootView.setTag(position);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!NetworkUtils.isConnected(context)) {

                                DialogUtils.showAlertDialog(context,
                                        context.getString(R.string.no_internet),
                                        context.getString(R.string.please_connect_to_internet),
                                        context.getString(R.string.label_ok), null, null, null, true);
                                return;
                            }

                            // The tap builds a Business holding only id, name and location.
                            // openBusinessQueue sends only the id to the server and passes the
                            // whole object to the multi-queue screen.
                            Business business = new Business();
                            business.setBusinessId(bookmark.getBusinessId());
                            business.setBusinessName(bookmark.getBusinessName());
                            business.setLocation(bookmark.getLocationName());
                            openBusinessQueue(business);
                        }
                    });
                    break;
                case BusinessViewHolder.TYPE_HISTORY:
                    Logger.logDebug("Check History");
                    // Reads the fragment's historyItems, not items. After loadHistory refills it,
                    // index 0 is the first history entry of the full response.
                    final HistoryQueue history = (HistoryQueue) historyItems.get(0); // Get only first item
                    holder.nameText.setText(history.getBusinessName());
                    holder.locationText.setText(history.getLocationName());
                    holder.bookmarkIcon.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(history.getTags())) {
                        holder.specialistText.setVisibility(View.VISIBLE);
                        holder.specialistText.setText(history.getTags());
                    } else {
                        holder.specialistText.setVisibility(View.INVISIBLE);
                    }

                    if (history.getEnablePayments() == 1) {
                        holder.onlinePaymentText.setVisibility(View.VISIBLE);
                    } else {
                        holder.onlinePaymentText.setVisibility(View.INVISIBLE);
                    }


                    if (!TextUtils.isEmpty(history.getProfileImage())) {
                        Picasso.with(context)
                                .load(DialogUtils.encodeSpaces(history.getProfileImage()))
                                .placeholder(R.drawable.placeholder_clinic)
                                .into(holder.profileImage);
                    } else {
                        holder.profileImage.setImageResource(R.drawable.placeholder_clinic);
                    }
                    holder.rootView.setTag(position);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!NetworkUtils.isConnected(context)) {

                                DialogUtils.showAlertDialog(context,
                                        context.getString(R.string.no_internet),
                                        context.getString(R.string.please_connect_to_internet),
                                        context.getString(R.string.label_ok), null, null, null, true);
                                return;
                            }

                            Business business = new Business();
                            business.setBusinessId(history.getBusinessId());
                            business.setBusinessName(history.getBusinessName());
                            business.setLocation(history.getLocationName());
                            openBusinessQueue(business);
                        }
                    });
                    break;
                case BusinessViewHolder.TYPE_PROGRESS:
                    // Do nothing
                    break;
                case BusinessViewHolder.TYPE_WELCOME_PLUS:
                    bindWelcomePlusCard(holder);

                    break;
                case BusinessViewHolder.TYPE_WELCOME_FENRITEC:
                    holder.welcomeCard.setVisibility(View.VISIBLE);
                    holder.welcomeCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.logDebug("Close welcome card");
                            removeWelcomeItem();
                        }
                    });

                    // The flag is set when the card is bound, so it appears in this load and later
                    // reloads do not add it.
                    preferences.putBoolean("com.fenritec.user.data.welcome_new_user_done", true);

                    break;
                case BusinessViewHolder.TYPE_SUGGEST:
                    // Both texts are formatted with the fixed word "Clinic".
                    holder.suggestText.setText(context.getString(R.string.missing_your_x_business, "Clinic"));
                    holder.suggestButton.setText(context.getString(R.string.suggest_x_business, "Clinic"));
                    holder.suggestImage.setImageResource(R.drawable.ic_did_not_find);
                    holder.suggestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Verified users go to the referral screen; others get a login prompt
                            // tagged "refer_flow".
                            if (UserStore.isOtpVerified(preferences)) {
                                Intent intent = new Intent(context, ReferFenritecActivity.class);
                                intent.putExtra("refer_type", "refer_business");
                                context.startActivity(intent);
                            } else {
                                LoginPromptDialogFragment fragment = LoginPromptDialogFragment.newInstance("refer_flow");
                                fragment.show(((Activity) context).getFragmentManager(), "LoginPromptDialogFragment");
                            }
                        }
                    });
                    break;
                case BusinessViewHolder.TYPE_OFFER:
                    // Each bind starts a new offers request for this holder.
                    loadOffersCard(holder);
                    break;
                case BusinessViewHolder.TYPE_OFFER_V2:
                     loadDiscountsCard(holder);
                    break;
                case BusinessViewHolder.TYPE_WIFI:
                    // A WiFi row only records its holder for WifiScanReceiver.
                    wifiHolder = holder;
                    break;
                case BusinessViewHolder.TYPE_LIVE_TOKEN:
                    // The live-tokens layout also contains the WiFi banner views, so its holder
                    // serves as the WiFi holder too.
                    wifiHolder = holder;
                    loadLiveTokens(holder);
                    break;
                case BusinessViewHolder.TYPE_CITY_NAME:
                    // Formats the label with cityName as it is at bind time.
                    holder.locationLabel.setText(getString(R.string.doctors_in, cityName));
                    break;
            } // end of switch
        } // end of bindviewholder()

        /**
         * Checks run in this order: BookmarkQueue, then Integer as the suggest row, then String
         * markers compared ignoring case. Any other string, such as "Loading", maps to a progress
         * row, and every other object, such as Business, maps to a business row. An index outside
         * the list returns -1, which lets the remove helpers run on an empty list.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                if (items.get(position) instanceof BookmarkQueue) {
                    return BusinessViewHolder.TYPE_BOOKMARK;
                } else if (items.get(position) instanceof Integer) {
                    return BusinessViewHolder.TYPE_SUGGEST;
                } else if (items.get(position) instanceof String) {
                    if (((String) items.get(position)).equalsIgnoreCase("Welcome")) {
                        return BusinessViewHolder.TYPE_WELCOME_FENRITEC;
                    } else if (((String) items.get(position)).equalsIgnoreCase("Welcome Fenritec plus")) {
                        return BusinessViewHolder.TYPE_WELCOME_PLUS;
                    } else if (((String) items.get(position)).equalsIgnoreCase("offer")) {
                        return BusinessViewHolder.TYPE_OFFER;
                    } else if (((String) items.get(position)).equalsIgnoreCase("offer_v2")) {
                        return BusinessViewHolder.TYPE_OFFER_V2;
                    } else if (((String) items.get(position)).equalsIgnoreCase("LiveToken")) {
                        return BusinessViewHolder.TYPE_LIVE_TOKEN;
                    } else if (((String) items.get(position)).equalsIgnoreCase("CityName")) {
                        return BusinessViewHolder.TYPE_CITY_NAME;
                    } else if (((String) items.get(position)).equalsIgnoreCase("Bookmark")) {
                        return BusinessViewHolder.TYPE_BOOKMARK;
                    } else if (((String) items.get(position)).equalsIgnoreCase("History")) {
                        return BusinessViewHolder.TYPE_HISTORY;
                    } else if (((String) items.get(position)).equalsIgnoreCase("Wifi")) {
                        return BusinessViewHolder.TYPE_WIFI;
                    } else {
                        return BusinessViewHolder.TYPE_PROGRESS;
                    }
                } else {
                    return BusinessViewHolder.TYPE_BUSINESS;
                }
            } catch (Exception e) {
                return -1;
            }

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        /**
         * Finds only the views its type uses; all other fields stay null, so bind code may touch
         * only the fields of the row's own type.
         */
        class BusinessViewHolder extends RecyclerView.ViewHolder {
            /**
             * The values only need to be distinct; getItemViewType, inflateHolder and the
             * constructor must agree on them.
             */
            public static final int TYPE_BUSINESS = 1;
            public static final int TYPE_SUGGEST = 2;
            public static final int TYPE_PROGRESS = 3;
            public static final int TYPE_WELCOME_FENRITEC = 4;
            public static final int TYPE_WELCOME_PLUS = 5;
            public static final int TYPE_OFFER = 6;
            public static final int TYPE_OFFER_V2 = 12;
            public static final int TYPE_WIFI = 7;
            public static final int TYPE_LIVE_TOKEN = 8;
            public static final int TYPE_CITY_NAME = 9;
            public static final int TYPE_HISTORY = 10;
            public static final int TYPE_BOOKMARK = 11;



            View rootView;

            // Business card.
            TextView specialistText;
            ImageView profileImage;
            TextView nameText;
            TextView locationText;
            TextView onlinePaymentText;
            ImageView bookmarkIcon;

            // Suggest business item.
            TextView suggestText;
            ImageView suggestImage;
            Button suggestButton;

            // Welcome plus card
            private RelativeLayout welcomePlusContainer;
            private ViewPager welcomePlusPager;
            private CircleIndicator welcomePlusIndicator;
            private ImageView welcomePlusClose;

            // Welcome card
            private CardView welcomeCard;
            private ImageView welcomeCloseButton;


            // Offers
            // Offer V1
            private CardView offersCard;
            private ViewPager offersPager;
            private CircleIndicator offersIndicator;
            // Offer V2
            private CardView offersV2Card;
            private ViewPager offersV2Pager;
            private CircleIndicator offersV2Indicator;
            private RelativeLayout offersV2Footer;
            private TextView footerText;


            // WiFi
            private CardView wifiCard;
            private TextView wifiTitle;
            private TextView wifiBody;

            // Live Tokens
            private LinearLayout liveTokenContainer;
            private ViewPager liveTokenPager;
            private CircleIndicator liveTokenIndicator;

            // City Name
            TextView locationLabel;



            public BusinessViewHolder(View rootView, int viewType) {
                super(rootView);
                this.rootView = rootView;
                switch (viewType) {
                    case TYPE_BUSINESS:
                    case TYPE_BOOKMARK:
                    case TYPE_HISTORY:
                        profileImage = (ImageView) rootView.findViewById(R.id.img_profile);
                        nameText = (TextView) rootView.findViewById(R.id.txt_doctor_name);
                        specialistText = (TextView) rootView.findViewById(R.id.txt_doctor_specialist);
                        locationText = (TextView) rootView.findViewById(R.id.txt_doctor_location);
                        bookmarkIcon = (ImageView) rootView.findViewById(R.id.img_bookmark);
                        onlinePaymentText = (TextView) rootView.findViewById(R.id.txt_online_payment);
                        break;
                    case TYPE_SUGGEST:
                        suggestButton = (Button) rootView.findViewById(R.id.button_suggest_now);
                        suggestImage = (ImageView) rootView.findViewById(R.id.image_view_doc);
                        suggestText = (TextView) rootView.findViewById(R.id.text_view_could_not_find);
                        break;
                    case TYPE_WELCOME_FENRITEC:
                        welcomeCard = (CardView) rootView.findViewById(R.id.card_welcome_fenritec);
                        welcomeCloseButton = (ImageView) rootView.findViewById(R.id.img_close_welcome_card);
                        break;
                    case TYPE_WELCOME_PLUS:
                        welcomePlusContainer = (RelativeLayout) rootView.findViewById(R.id.welome_fenritec_plus_container);
                        welcomePlusPager = (ViewPager) rootView.findViewById(R.id.viewpager_welcome_fenritec_plus);
                        welcomePlusIndicator = (CircleIndicator) rootView.findViewById(R.id.circle_indicator_welcome_fenritec_plus);
                        welcomePlusClose = (ImageView) rootView.findViewById(R.id.img_close_welcome_fenritec_plus);
                        break;
                    case TYPE_OFFER:
                        offersCard = (CardView) rootView.findViewById(R.id.cardview_offers);
                        offersPager = (ViewPager) rootView.findViewById(R.id.viewpager_offers);
                        offersIndicator = (CircleIndicator) rootView.findViewById(R.id.circle_indicator_offers);
                        break;
                    case TYPE_OFFER_V2:
                        offersV2Card = (CardView) rootView.findViewById(R.id.cardview_offers_v2);
                        offersV2Pager = (ViewPager) rootView.findViewById(R.id.viewpager_offers_v2);
                        offersV2Indicator = (CircleIndicator) rootView.findViewById(R.id.circle_indicator_offers_v2);
                        offersV2Footer = (RelativeLayout) rootView.findViewById(R.id.layout_footer);
                        footerText = (TextView) rootView.findViewById(R.id.tv_footer);
                        break;
                    case TYPE_WIFI:
                        wifiCard = (CardView) rootView.findViewById(R.id.cardview_wifi);
                        wifiTitle = (TextView) rootView.findViewById(R.id.tv_wifi_desc_1);
                        wifiBody = (TextView) rootView.findViewById(R.id.tv_wifi_desc_2);
                        break;
                    // The live-tokens card holds the WiFi banner, so its WiFi views are found here
                    // as well.
                    case TYPE_LIVE_TOKEN:
                        liveTokenContainer = (LinearLayout) rootView.findViewById(R.id.ll_live_token_container);
                        liveTokenPager = (ViewPager) rootView.findViewById(R.id.viewpager_live_tokens);
                        liveTokenIndicator = (CircleIndicator) rootView.findViewById(R.id.circle_indicator_live_tokens);

                        // WiFi banner inside the live tokens card
                        wifiCard = (CardView) rootView.findViewById(R.id.cardview_wifi);
                        wifiTitle = (TextView) rootView.findViewById(R.id.tv_wifi_desc_1);
                        wifiBody = (TextView) rootView.findViewById(R.id.tv_wifi_desc_2);

                        break;
                    case TYPE_CITY_NAME:
                        locationLabel = (TextView) rootView.findViewById(R.id.txt_current_location);
                        break;


                }
            }
        }
    }


    /**
     * Shows a progress dialog and asks the server for the queues of the business; userId is sent
     * only for verified users. One queue opens its profile directly and several open the
     * multi-queue screen. An answer without queues just closes the dialog.
     */
    private void openBusinessQueue(final Business business) {
        DialogUtils.showProgressDialog(getActivity(), null, getString(R.string.please_wait), false);

        HashMap<String, Object> params = new HashMap<>();
        params.put("businessApp", 0);
        params.put("businessId", business.getBusinessId());
        if (UserStore.isOtpVerified(preferences)) {
            params.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        }

        ApiFactory.createDefaultService().searchQueue(params, new Callback<BaseVo<SearchQueue>>() {
            @Override
            public void success(BaseVo<SearchQueue> searchQueueBaseVo, Response response) {
                if (!isAdded()) return;
                DialogUtils.hideProgressDialog();

                if (!searchQueueBaseVo.getSuccess()) {
                    DialogUtils.showAlertDialog(activity, null,
                            ErrorResponse.getErrorMessage(searchQueueBaseVo.getError(), activity),
                            activity.getString(R.string.label_ok), null, null, null,
                            true);
                    return;
                }

                // An empty queue list closes the dialog with no message to the user.
                if ((searchQueueBaseVo.getStatus() == null) || (searchQueueBaseVo.getStatus().getBusinessQueues() == null) ||
                        (searchQueueBaseVo.getStatus().getBusinessQueues().size() <= 0)) {
                    return;
                }

                // With exactly one queue, index 0 is the only choice.
                if (searchQueueBaseVo.getStatus().getBusinessQueues().size() == 1) {
                    openBusinessProfile(searchQueueBaseVo.getStatus(), 0);
                } else {
                    openMultiQueue(searchQueueBaseVo.getStatus(), business);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                DialogUtils.hideProgressDialog();
                ErrorHelper.handleError(getActivity(), error);
            }
        });
    }

    /**
     * Passes the business and the search result as Gson JSON. The result returns under
     * MultiQueueActivity.requestCode and reloads on "booking_done".
     */
    private void openMultiQueue(SearchQueue searchQueue, Business business) {
        if ((searchQueue == null) || (searchQueue.getBusinessQueues() == null) ||
                (searchQueue.getBusinessQueues().size() == 0)) {
            return;
        }

        Intent intent = new Intent(getActivity(), MultiQueueActivity.class);
        intent.putExtra("business", new Gson().toJson(business));
        intent.putExtra("SearchQueue", new Gson().toJson(searchQueue));
        startActivityForResult(intent, MultiQueueActivity.requestCode);
    }

    /**
     * Sends only the id of the chosen queue; the profile result reloads on "booking_done".
     */
    private void openBusinessProfile(SearchQueue searchQueue, int index) {
        if (!isAdded()) return;
        Intent businessQueueIntent = new Intent(getActivity(), BusinessProfileActivity.class);
        businessQueueIntent.putExtra("queueId", searchQueue.getBusinessQueues().get(index).getQueueId());
        startActivityForResult(businessQueueIntent, BusinessProfileActivity.REQUEST_CODE);
    }

    /**
     * Two fixed pages. POSITION_NONE makes the ViewPager rebuild every page on
     * notifyDataSetChanged. Returning null from saveState stores no page state with the pager.
     */
    private class InfoPagerAdapter extends FragmentStatePagerAdapter {

        InfoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return OfferSlideFragment.newInstance(position);
        }


        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE; //For updating total page number
        }
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * One page per offer; a null list gives zero pages.
     */
    private class OfferPagerAdapter extends FragmentStatePagerAdapter {
        private List<Offer> offers;

        OfferPagerAdapter(FragmentManager fragmentManager, List<Offer> offers) {
            super(fragmentManager);
            this.offers = offers;
        }

        @Override
        public Fragment getItem(int position) {
            return OfferFragment.newInstance(offers.get(position), 1);
        }


        @Override
        public int getCount() {
            return offers == null ? 0 : offers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE; //For updating total page number
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * FragmentPagerAdapter keeps created pages in the fragment manager. Positions 0 to 3 map to
     * PlusCardFragment arguments 1, 2, 3 and 5, and since the count is 4, the null default is
     * never returned.
     */
    private class PromoPagerAdapter extends FragmentPagerAdapter {

        PromoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = PlusCardFragment.newInstance(1);
                    break;
                case 1:
                    fragment = PlusCardFragment.newInstance(2);
                    break;
                case 2:
                    fragment = PlusCardFragment.newInstance(3);
                    break;
                case 3:
                    fragment = PlusCardFragment.newInstance(5);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

    /**
     * One page per token in list order, so live tokens come before upcoming ones.
     */
    private class TokenPagerAdapter extends FragmentStatePagerAdapter {
        private List<Token> tokens;

        TokenPagerAdapter(FragmentManager fragmentManager, List<Token> tokens) {
            super(fragmentManager);
            this.tokens = tokens;
        }

        @Override
        public Fragment getItem(int position) {
            return TokenLiveFragment.newInstance(tokens.get(position));
        }

        @Override
        public int getCount() {
            return tokens == null ? 0 : tokens.size();
        }
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Handles one round of scan results. It releases itself first, then shows either the connect
     * banner or the rescan banner through wifiHolder.
     */
    private class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            // unregister receiver
            unregisterWifiReceiver();

            String action = intent.getAction();
            // A listed network in range shows the connect banner. Its popup has id 2, which
            // onPopupAction uses to connect to selectedWifi.
            if (hasKnownNetwork(wifiConnector.getScanResults())) {
                // Drops a trailing WiFi row; the banner itself is drawn through wifiHolder,
                // normally the live-tokens row.
                adapter.removeWifiItem();
                wifiHolder.wifiCard.setVisibility(View.VISIBLE);
                wifiHolder.wifiTitle.setText(getString(R.string.wifi_banner_available_title));
                wifiHolder.wifiBody.setText(getString(R.string.wifi_banner_available_body));
                wifiHolder.wifiCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WifiPopupFragment popupFragment = WifiPopupFragment.newInstance(2);
                        popupFragment.show(activity.getFragmentManager(), "wifi_popup_connect");
                        FenritecApplication.getInstance().getAnalyticsTracker().trackWifiConnectClicked();
                    }
                });

            } else {
                // Nothing listed is in range: the banner offers a rescan, which registers this
                // receiver type again and starts a new scan, and a toast reports it.
                adapter.removeWifiItem();
                wifiHolder.wifiCard.setVisibility(View.VISIBLE);
                wifiHolder.wifiTitle.setText(getString(R.string.wifi_banner_unavailable_title));
                wifiHolder.wifiBody.setText(getString(R.string.wifi_banner_unavailable_body));
                wifiHolder.wifiCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registerWifiReceiver();
                        FenritecApplication.getInstance().getAnalyticsTracker().trackWifiRescanClicked();
                    }
                });

                DialogUtils.showToast(activity, getString(R.string.wifi_toast_unavailable));
            }
        }

        /**
         * The outer loop runs over scan results and the inner over listed networks, so the first
         * scan result in the platform's order that matches wins. Scan [A, B] against listed [B, A]
         * picks A. Null or empty lists on either side return false and leave selectedWifi
         * unchanged.
         */
        private boolean hasKnownNetwork(List<ScanResult> listScanResults) {
            if (listScanResults != null && listScanResults.size() > 0
                    && wifiConfigs != null && wifiConfigs.size() > 0) {
                for (ScanResult scanResult : listScanResults) {
                    for (WifiConfig wifiConfig : wifiConfigs) {
                        if (scanResult.SSID.equals(wifiConfig.getSsid())) {
                            selectedWifi = wifiConfig;
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }


    /**
     * 0 while idle or after a finished attempt, 1 once the four-way handshake has been seen; only
     * a disconnect after that counts as a failed connect.
     */
    int wifiState = 0;

    /**
     * Follows supplicant states after a connect request until it succeeds or fails.
     */
    private class SupplicantStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) return;

            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                switch (state) {
                    case ASSOCIATED:
                        Logger.logDebug("SupplicantStateASSOCIATED");
                        break;
                    case ASSOCIATING:
                        Logger.logDebug("SupplicantStateASSOCIATING");
                        break;
                    case AUTHENTICATING:
                        Logger.logDebug("SupplicantStateAuthenticating...");
                        break;
                    // Connected: shows popup 3, releases this receiver and reports the queue id.
                    case COMPLETED:
                        wifiState = 0;
                        Logger.logDebug("SupplicantStateConnected");
                        WifiPopupFragment popupFragment = WifiPopupFragment.newInstance(3);
                        popupFragment.show(activity.getFragmentManager(), "wifi_popup_connected");
                        unregisterStateReceiver();

                        FenritecApplication.getInstance().getAnalyticsTracker().trackWifiConnected(wifiQueueId);
                        break;
                    // Trace: ASSOCIATING, ASSOCIATED, then FOUR_WAY_HANDSHAKE sets wifiState to 1,
                    // then DISCONNECTED shows the error toast and releases the receiver. A
                    // disconnect before the handshake is only logged, and the receiver keeps
                    // waiting.
                    case DISCONNECTED:
                        if (wifiState == 1) {
                            Logger.logDebug("Error connecting to Wifi");
                            DialogUtils.showToast(activity, "Error connecting to WiFi");
                            unregisterStateReceiver();
                            wifiState = 0;

                            FenritecApplication.getInstance().getAnalyticsTracker().trackWifiConnectFailed(wifiQueueId);
                        }
                        Logger.logDebug("SupplicantStateDisconnected");
                        break;
                    case DORMANT:
                        Logger.logDebug("SupplicantStateDORMANT");
                        break;
                    case FOUR_WAY_HANDSHAKE:
                        wifiState = 1;
                        Logger.logDebug("SupplicantStateFOUR_WAY_HANDSHAKE");
                        break;
                    case GROUP_HANDSHAKE:
                        Logger.logDebug("SupplicantStateGROUP_HANDSHAKE");
                        break;
                    case INACTIVE:
                        Logger.logDebug("SupplicantStateINACTIVE");
                        break;
                    case INTERFACE_DISABLED:
                        Logger.logDebug("SupplicantStateINTERFACE_DISABLED");
                        break;
                    case INVALID:
                        Logger.logDebug("SupplicantStateINVALID");
                        break;
                    case SCANNING:
                        Logger.logDebug("SupplicantStateSCANNING");
                        break;
                    case UNINITIALIZED:
                        Logger.logDebug("SupplicantStateUNINITIALIZED");
                        break;
                    default:
                        Logger.logDebug("SupplicantStateUnknown");
                        break;
                }

                // Checked on every broadcast whatever the state. An authentication error shows the
                // toast and reports the failure, but leaves the receiver registered.
                int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                    Logger.logDebug("ERROR_AUTHENTICATINGERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    Logger.logDebug("Error connecting to Wifi");
                    DialogUtils.showToast(activity, "Error connecting to WiFi");
                    FenritecApplication.getInstance().getAnalyticsTracker().trackWifiConnectFailed(wifiQueueId);
                }
            }
        }
    }

    /**
     * The host gets the new count after each filter change, 0 after a city change, and a positive
     * count again in onResume.
     */
    public interface FiltersCallback {
        void onFilterCountChanged(int count);
    }
}

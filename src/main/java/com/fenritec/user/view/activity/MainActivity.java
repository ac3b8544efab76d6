/*
 * Runs the main screen: a five-page tab pager whose middle page is an empty slot under a floating
 * action button, a toolbar city spinner, and the routing of notification extras to token actions.
 * The city list comes from the server, or from the copy cached in prefs, and is then resolved
 * either to the saved city or through a location lookup. Fallback paths end by calling
 * setupToolbar, which builds the spinner. The chosen city is kept in the application class's
 * static city field and in prefs, where the home fragment and later requests read it. Startup also
 * fires background requests that store app config flags, languages, preferences, group members and
 * plan tiers in prefs.
 */
package com.fenritec.user.view.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.receiver.FreshchatRestoreReceiver;
import com.fenritec.user.services.FcmRegistrationService;
import com.fenritec.user.util.AppUtils;
import com.fenritec.user.util.CameraHelper;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.LocationHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.NetworkUtils;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.adapter.CitySpinnerAdapter;
import com.fenritec.user.view.fragment.AccountFragment;
import com.fenritec.user.view.fragment.HistoryFragment;
import com.fenritec.user.view.fragment.HomeFragment;
import com.fenritec.user.view.fragment.LiveTokensFragment;
import com.fenritec.user.view.fragment.LoginPromptDialogFragment;
import com.fenritec.user.view.fragment.TokenLiveFragment;
import com.fenritec.user.view.fragment.WifiPopupFragment;
import com.fenritec.user.vo.AppConfig;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.City;
import com.fenritec.user.vo.Language;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.User;
import com.fenritec.user.vo.UserPreference;
import com.fenritec.user.vo.freemium.FreemiumPlansResponse;
import com.fenritec.user.vo.freemium.FreemiumTier;
import com.fenritec.user.widgets.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends BaseActivity implements LocationHelper.LocationCallback,
        HomeFragment.FiltersCallback, TokenLiveFragment.OnTokenChangedListener,
        LoginPromptDialogFragment.OnLoginFinishedListener, WifiPopupFragment.OnFinishedListener {

    // Permission codes
    public static final int LOCATION_PERMISSION_REQUEST = FenritecApplication.nextRequestCode();
    public static final int CAMERA_PERMISSION_REQUEST = FenritecApplication.nextRequestCode();

    /**
     * These are static, so every instance shares them, and onCreate resets both to false.
     * handleIntentExtras sets isPaymentPending just before it starts the payment screen; this
     * class only ever clears isLaunchPending.
     */
    public static boolean isLaunchPending = false;
    public static boolean isPaymentPending = false;

    /**
     * -1 means no explicit spinner choice and 0 means the detect-location entry. With 0,
     * setupCitySpinner selects position 0 instead of matching by city name. The fallback paths
     * reset it to -1 before rebuilding the toolbar, so the spinner lands on the restored city.
     */
    int selectedCityIndex = -1;
    int refreshRequestCode = 110;

    ImageView searchIcon;
    View filterIcon;
    /**
     * Red dot on the live tab's badge, taken from its TabBadgeView in setupTabs. updateLiveBadge
     * shows it and the live tab's selection hides it.
     */
    private View liveTokenRedDot;
    RelativeLayout citySpinnerContainer;
    /**
     * Listens for the chat SDK's restore-id broadcast. It is registered on the local broadcast
     * manager in onCreate and unregistered in onDestroy, so both calls must use the same
     * application context.
     */
    private FreshchatRestoreReceiver restoreIdReceiver = new FreshchatRestoreReceiver();

    /**
     * The spinner's backing list. Index 0 is a synthetic detect entry with id 0, whose name is
     * rewritten to the detected area. The configured cities follow it. It is built only once, so
     * later setupCitySpinner calls reuse the same objects.
     */
    ArrayList<City> cityList;
    CitySpinnerAdapter cityAdapter;
    private CustomViewPager viewPager;
    private Spinner citySpinner;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    private TextView filterCountText, liveTokenCountText;

    private TabPagerAdapter pagerAdapter;
    /**
     * The server's city list, or the cached copy when the request fails. While it is null or
     * empty, each onResume requests it again.
     */
    private ArrayList<City> cityConfigs;
    private LocationHelper locationHelper;

    /**
     * The last fix from onLocationFound. It is handed to the home fragment only when
     * onAddressDetailsFound maps the address to a configured city.
     */
    private double latitude, longitude;

    /**
     * The last city deserialised from the prefs key com.fenritec.user.data.user.city.default;
     * restoreSavedCity reads it again each time.
     */
    private City savedCity;
    /**
     * Holds the photo path of the prescription being captured. onSaveInstanceState writes it into
     * the bundle and onCreate restores it, so the capture result can still find the file after the
     * activity is recreated.
     */
    private CameraHelper prescriptionCamera;

    /**
     * queuedToken is the last live token matched to a scanned queue. pendingToken is built from
     * notification extras and is read later by tokenActionCallback.
     */
    private Token queuedToken, pendingToken;
    /**
     * matchedTokenCount counts today's usable tokens for a scanned queue. confirmStatus holds the
     * notification's isConfirmed value, or -1 when it is absent. lastTabIndex remembers the last
     * real tab, so the FAB slot can send the user back.
     */
    private int matchedTokenCount, confirmStatus = -1, lastTabIndex = 0;
    /**
     * Set only by TabPagerAdapter.getItem(0). Until the pager creates page 0 it is null, which is
     * why every use checks for null first.
     */
    private HomeFragment homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews looks views up by id, including children of the toolbar, so it has to run
        // after setContentLayout has inflated the layout.
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_main, false);
        bindViews();

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // With paging disabled, only tab taps change pages. An offscreen limit of 5 on five pages
        // keeps every page alive once it has been created.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per adapter page. setupTabs depends on this, because
        // it returns early when fewer than four tabs exist.
        tabLayout.setupWithViewPager(viewPager);

        // setupToolbar runs here while cityConfigs is still null. At this point it only wires the
        // search and filter icons and the action bar; the spinner is filled later, once the city
        // list arrives.
        setupTabListener();
        setupTabs();
        setupFab();
        setupToolbar();

        // The activity is passed as the callback, so the helper reports back through
        // onSettingsReady, onLocationFound, onAddressFound, onAddressDetailsFound and onTimeout.
        locationHelper = new LocationHelper(context, this, this);
        prescriptionCamera = CameraHelper.restoreState(activity, savedInstanceState);
        // The city config is fetched by onResume, which follows: a second fetch here would load
        // the home list twice at once and mix the two loads' rows.
        if (AppUtils.checkPlayServices(this)) {
            // Register this application with FCM.
            Intent intent = new Intent();
            // FCM registration is queued with an empty intent, and only when the Play services
            // check passes.
            FcmRegistrationService.enqueue(this, intent);
        }

        isLaunchPending = false;
        isPaymentPending = false;

        // On the first launch the flag is flipped and the upgrade card is skipped. On later cold
        // starts, where savedInstanceState is null, a verified but unpromoted user gets
        // UpgradeCardLaunchActivity for a result. A recreate passes saved state, so it does not
        // show the card again.
        if (prefs.getBoolean("com.fenritec.user.data.is_first_time_launch", true)) {
            prefs.putBoolean("com.fenritec.user.data.is_first_time_launch", false);
        } else if (savedInstanceState == null && UserStore.isOtpVerified(prefs) && !UserStore.isPromoted(prefs)) {
            startActivityForResult(new Intent(context, UpgradeCardLaunchActivity.class), UpgradeCardLaunchActivity.requestCode);
        }

        // The value is written only when absent, so it keeps the version name from the first
        // launch that stored it.
        if (prefs.getString("com.fenritec.user.data.app_version_before_app_update", null) == null) {
            prefs.putString("com.fenritec.user.data.app_version_before_app_update",
                    AppUtils.getAppVersionName(this));
        }

        fetchMissingProfileData();

        User user = UserStore.getUser(prefs);

        if (UserStore.isOtpVerified(prefs)) {
            if (TextUtils.isEmpty(user.getUserEmail())) {
                syncAccountEmail(user);
            }
        }

        // Analytics and crash-report identity are set only for a stored user whose id is non-zero.
        // The Crashlytics fields are set only while Logger is disabled.
        if (user != null && user.getUserId().intValue() != 0) {

            FenritecApplication.getInstance().getAnalyticsTracker().setUser(user);
            FenritecApplication.getInstance().getAnalyticsTracker().setUserProperties(user);

            if (!Logger.isEnabled()) {
                com.crashlytics.android.Crashlytics.setUserIdentifier(String.valueOf(user.getUserId()));
                com.crashlytics.android.Crashlytics.setUserName(user.getUserName());
                com.crashlytics.android.Crashlytics.setUserEmail(user.getUserEmail());
            }
        }

        // check app config
        checkAppConfig();

        // handle notification intent extras
        handleIntentExtras();

        // restore last saved city
        if (prefs.getString("com.fenritec.user.data.user.city.default", "") != null) {
            // savedCity is read here before any city list arrives. restoreSavedCity reads the same
            // key again when a fallback is needed.
            savedCity = new Gson().fromJson(prefs.getString("com.fenritec.user.data.user.city.default",
                    ""), City.class);
        }

        // FreshChat Registration receiver
        IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        // The receiver is registered against the application context's local broadcast manager;
        // onDestroy removes it from the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(restoreIdReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug("MainActivity onResume()");

        // The fetch runs only when no city list is held. A load that ended with an empty cache is
        // therefore retried on every resume, while a loaded list is not fetched again.
        if (cityConfigs == null || cityConfigs.size() == 0) {
            fetchCityConfig();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unregisters the receiver added in onCreate.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restoreIdReceiver);
    }

    private void bindViews() {
        // emptyView is a base-class field, and showEmptyView and hideEmptyView use it. The last
        // four views live inside the toolbar, so they are looked up there.
        viewPager = (CustomViewPager) findViewById(R.id.container);
        emptyView = findViewById(R.id.rel_lay_empty_view);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        citySpinner = (Spinner) toolbar.findViewById(R.id.spinner_city_list);
        searchIcon = (ImageView) toolbar.findViewById(R.id.img_search_icon);
        filterIcon = toolbar.findViewById(R.id.view_filter_icon);
        citySpinnerContainer = (RelativeLayout) toolbar.findViewById(R.id.rr_city_spinner_toolbar_container);
    }

    private void setupCitySpinner() {

        // Nothing happens until cityConfigs is loaded. This is why the setupToolbar call from
        // onCreate leaves the spinner empty.
        if (cityConfigs != null) {

            // Because the list is built only when it is null, later calls keep the first city set
            // and the detect entry's current name.
            if (cityList == null) {
                cityList = new ArrayList<>();

                // Id 0 marks the detect entry. The selection listener treats position 0 as "detect
                // location" whatever its name currently shows.
                City detect = new City();
                detect.setCityId(0);
                detect.setCityName("Detecting location");
                cityList.add(detect);
                cityList.addAll(cityConfigs);
            }

            // Creating adapter for spinner
            cityAdapter = new CitySpinnerAdapter(getApplicationContext(), cityList);

            // Drop down layout style
            cityAdapter.setDropDownViewResource(R.layout.row_dropdown_city_spinner);

            // attaching data adapter to spinner
            citySpinner.setAdapter(cityAdapter);

            // Outside the detection entry, the spinner position is found by matching city names
            // with FenritecApplication.city. There is no break, so the last entry with an equal name
            // wins.
            if (selectedCityIndex == 0) {
                citySpinner.setSelection(0);
            } else {
                for (int i = 0; i < cityList.size(); i++) {
                    City city = cityList.get(i);
                    if (city != null && FenritecApplication.city != null
                            && city.getCityName().equals(FenritecApplication.city.getCityName())) {
                        citySpinner.setSelection(i);
                    }
                }
            }

            // The listener is attached after setSelection. Spinner reports selection changes after
            // layout, so the initially selected city can also pass through this handler.
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                    // The index is stored so that a later setupCitySpinner call keeps the detect
                    // entry selected when it was chosen.
                    selectedCityIndex = i;
                    // This reads FenritecApplication.city's id directly. Every path that gets here
                    // with cityConfigs loaded assigns FenritecApplication.city before setupToolbar is
                    // called.
                    if (homeFragment != null
                            && ((cityList.get(i).getCityId() != FenritecApplication.city.getCityId()))) {
                        homeFragment.onCityChanged();
                    }

                    // Without the permission, a request is made and the result goes to
                    // onRequestPermissionsResult. With it, requestLocation is called with 2,
                    // whereas the city-list paths pass 1.
                    if (i == 0) { // detect location
                        Logger.logDebug("Detect location");
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            requestLocationPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                                    getString(R.string.location_permission_required));

                        } else {
                            // Disconnect if already connected
                            if (locationHelper.isConnected()) {
                                locationHelper.disconnect();
                            }

                            Logger.logDebug("initialising LocationUtil");
                            locationHelper.requestLocation(2);
                        }
                    } else {
                        Logger.logDebug("selected: " + cityList.get(i).getCityName());

                        // saving selected city for UX
                        FenritecApplication.city = cityList.get(i);
                        prefs.putString("com.fenritec.user.data.user.city.default",
                                new Gson().toJson(cityList.get(i)));

                        if (homeFragment != null) {
                            homeFragment.setLocationName(cityList.get(i).getCityName());
                            // A manual city passes coordinates of 0.0, 0.0, while the detection
                            // path in onAddressDetailsFound passes the real fix.
                            homeFragment.setCoordinates(0.0, 0.0);
                            homeFragment.refresh();
                        }

                        // User already logged in. so update city ID in background
                        if (UserStore.isOtpVerified(prefs)) {
                            updateUserCity(FenritecApplication.city.getCityId());
                        }

                        // Reset the name of the current location entry
                        City detect = cityList.get(0);
                        detect.setCityName("Detecting location");
                        cityList.remove(0);
                        cityList.add(0, detect);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Sends the stored user's name, mobile and email together with the new city id to the profile
     * endpoint. The request runs in the background, and both a failure and a success flag of false
     * are only logged.
     */
    private void updateUserCity(int cityId) {

        User user = UserStore.getUser(prefs);

        if (user != null) {
            JsonObject params = new JsonObject();
            params.addProperty("userName", user.getUserName());
            params.addProperty("userMobile", user.getUserMobile());
            params.addProperty("userEmail", user.getUserEmail());
            params.addProperty("userCityId", cityId);
            params.addProperty("userId", user.getUserId());

            ApiFactory.createDefaultService().updateUserProfile(params, new retrofit.Callback<BaseVo>() {
                @Override
                public void success(BaseVo baseVo, retrofit.client.Response response) {
                    if (!baseVo.getSuccess()) {
                        Logger.logDebug("Error updating user city");
                        return;
                    }

                    Logger.logDebug("Updated user city successfully");
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.logDebug("Error updating user city");
                }
            });

        } else {
            Logger.logDebug("user null");
        }
    }

    @Override
    public void onFilterCountChanged(int filterCount) {
        Logger.logDebug("in setFilterBadgeCount: " + filterCount);

        if (filterCountText == null) {
            return;
        }
        if (filterCount > 0) {
            filterCountText.setVisibility(View.VISIBLE);
            filterCountText.setText(String.valueOf(filterCount));
        } else {
            filterCountText.setVisibility(View.INVISIBLE);
        }
    }

    private void setupToolbar() {

        // Both toolbar icons only forward to the home fragment, so taps do nothing before page 0
        // exists.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug("search........................................");
                if (homeFragment != null) {
                    homeFragment.onSearchClicked();
                }
            }
        });

        // The badge text lives inside the filter icon's view, so it can only be found after
        // bindViews.
        filterCountText = (TextView) filterIcon.findViewById(R.id.tv_filter_count);
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homeFragment != null) {
                    homeFragment.onFilterClicked();
                }
            }
        });

        // Users with an offer price get the badge count in the blue colour.
        if (UserStore.hasOfferPrice(prefs)) {
            filterCountText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color_fenritec_blue));
        }

        // Initializing city Spinner
        setupCitySpinner();

        // This brings the badge in line with the fragment's current filter count whenever the
        // toolbar is rebuilt.
        if (homeFragment != null) {
            onFilterCountChanged(homeFragment.filterCount);
        }

        // setSupportActionBar has to run before getSupportActionBar, which otherwise has no
        // toolbar to return.
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setContentInsetsRelative(0, 0);

    }

    /**
     * The spinner, its container and both icons are always shown or hidden together. GONE frees
     * their space so the tab title can use the toolbar.
     */
    private void showFilterControls() {
        citySpinner.setVisibility(View.VISIBLE);
        searchIcon.setVisibility(View.VISIBLE);
        filterIcon.setVisibility(View.VISIBLE);
        citySpinnerContainer.setVisibility(View.VISIBLE);
    }

    private void hideFilterControls() {
        citySpinner.setVisibility(View.GONE);
        searchIcon.setVisibility(View.GONE);
        filterIcon.setVisibility(View.GONE);
        citySpinnerContainer.setVisibility(View.GONE);
    }

    private void setupTabListener() {
        // Each real tab sets the toolbar title, the start inset and the filter controls, and
        // records itself in lastTabIndex for the FAB slot.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:

                        // Only the home tab shows no title and uses zero insets, leaving room for
                        // the spinner and icons.
                        toolbar.setTitle("");
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        showFilterControls();

                        lastTabIndex = tab.getPosition();
                        toolbar.setContentInsetsRelative(0, 0);
                        Logger.logDebug("last index: " + lastTabIndex);
                        break;

                    case 1:
                        // Opening the live tab clears its red dot; updateLiveBadge does not show
                        // the dot again while this tab is selected.
                        liveTokenRedDot.setVisibility(View.GONE);

                        hideFilterControls();

                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        toolbar.setTitle(getString(R.string.live_bookings));
                        // Titled tabs get a 24 dp start inset, which AppUtils converts to pixels.
                        toolbar.setContentInsetsRelative(AppUtils.dpToPx(24, context), 0);
                        lastTabIndex = tab.getPosition();
                        Logger.logDebug("last index: " + lastTabIndex);
                        break;

                    case 3:
                        hideFilterControls();

                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        toolbar.setTitle(getString(R.string.history_bookings));
                        toolbar.setContentInsetsRelative(AppUtils.dpToPx(24, context), 0);
                        lastTabIndex = tab.getPosition();
                        Logger.logDebug("last index: " + lastTabIndex);
                        break;

                    case 4:
                        hideFilterControls();

                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        toolbar.setTitle(getString(R.string.account));
                        toolbar.setContentInsetsRelative(AppUtils.dpToPx(24, context), 0);
                        lastTabIndex = tab.getPosition();
                        Logger.logDebug("last index: " + lastTabIndex);
                        break;

                    // Tab 2 never stays current. After 50 ms, if lastTabIndex is 0 or 1, select() is
                    // called on tab 1; otherwise it is called on tab 3. For example, leaving tab 4
                    // for the FAB slot lands on tab 3. lastTabIndex is not updated for tab 2.
                    case 2:
                        // Tab 2 is DUMMY tab to show FAB.
                        hideFilterControls();

                        // switch back to the previously selected tab after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Tabs 0 and 1 lead to the live tab, and tabs 3 and 4 lead to
                                // history.
                                if (lastTabIndex <= 1) {
                                    final TabLayout.Tab liveTabItem = tabLayout.getTabAt(1);
                                    if (liveTabItem != null) {
                                        liveTabItem.select();
                                    }
                                } else {
                                    final TabLayout.Tab historyTabItem = tabLayout.getTabAt(3);
                                    if (historyTabItem != null) {
                                        historyTabItem.select();
                                    }
                                }
                            }
                        }, 50);
                        Logger.logDebug("last index: " + lastTabIndex);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
    }

    private void setupTabs() {

        // With fewer than four tabs, no custom views are set and liveTokenCountText stays null, so
        // updateLiveBadge ignores every call.
        if (tabLayout == null || tabLayout.getTabCount() < 4) {
            return;
        }

        // Tab0
        final TabBadgeView browseTab = new TabBadgeView(R.drawable.selector_tab_booking,
                getString(R.string.booking));
        final TabLayout.Tab browseTabItem = tabLayout.getTabAt(0);
        if (browseTabItem != null) {
            browseTabItem.setCustomView(browseTab.tabView);
        }

        // Tab1
        TabBadgeView liveTab = new TabBadgeView(R.drawable.selector_tab_tokens_live,
                getString(R.string.live));
        // Only the live tab's count text is made visible; the other badges keep it hidden.
        liveTab.tokenCountText.setVisibility(View.VISIBLE);
        liveTokenCountText = liveTab.tokenCountText;
        liveTokenRedDot = liveTab.redDot;

        // This shows "0" and hides the red dot, because the count is not positive.
        updateLiveBadge(0);
        final TabLayout.Tab liveTabItem = tabLayout.getTabAt(1);
        if (liveTabItem != null) {
            liveTabItem.setCustomView(liveTab.tabView);
        }

        // Tab2 is the DUMMY tab for the FAB and gets no custom view. Tab3
        final TabBadgeView historyTab = new TabBadgeView(R.drawable.selector_tab_tokens_his,
                getString(R.string.history));
        final TabLayout.Tab historyTabItem = tabLayout.getTabAt(3);
        if (historyTabItem != null) {
            historyTabItem.setCustomView(historyTab.tabView);
        }

        // Tab4
        final TabBadgeView accountTab = new TabBadgeView(R.drawable.selector_tab_settings,
                getString(R.string.account));
        final TabLayout.Tab accountTabItem = tabLayout.getTabAt(4);
        if (accountTabItem != null) {
            accountTabItem.setCustomView(accountTab.tabView);
        }
    }

    /**
     * Writes the count and shows the red dot only when the live tab is not selected and the count
     * is positive. For example, a count of 2 on the home tab shows "2" with the dot, while the
     * same count on the live tab hides the dot.
     */
    public void updateLiveBadge(int tokens) {
        if (liveTokenCountText != null) {
            liveTokenCountText.setText(String.valueOf(tokens));

            if (tabLayout.getSelectedTabPosition() != 1 && tokens > 0) {
                liveTokenRedDot.setVisibility(View.VISIBLE);
            } else {
                liveTokenRedDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The FAB opens a two-item dialog: item 0 adds a prescription and item 1 scans a QR code.
     * Unverified users get LoginPromptDialogFragment tagged with the flow instead, and
     * onLoginFinished resumes that flow using the same tag.
     */
    private void setupFab() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] options = {getString(R.string.add_prescription),
                        getString(R.string.scan_qr_code)};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int clickedItem) {

                        switch (clickedItem) {
                            case 0:
                                // Without the camera permission, a request is made and
                                // onRequestPermissionsResult opens the camera once it is granted.
                                if (UserStore.isOtpVerified(prefs)) {
                                    if (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                        requestCameraPermission(activity, Manifest.permission.CAMERA,
                                                getString(R.string.camera_permission_required));

                                    } else {

                                        Logger.logDebug("initialising camera");
                                        // A new helper is created for each capture, so the photo
                                        // path belongs to this capture. onActivityResult reads it
                                        // when the camera returns.
                                        prescriptionCamera = new CameraHelper(activity);
                                        prescriptionCamera.openCamera();
                                    }
                                } else {
                                    LoginPromptDialogFragment dialogFragment = LoginPromptDialogFragment
                                            .newInstance("prescription_flow");
                                    dialogFragment.show(getFragmentManager(), "LoginPromptDialogFragment");
                                }

                                // This analytics event is sent for every tap on this item, whether
                                // or not the user has verified.
                                FenritecApplication.getInstance().getAnalyticsTracker().trackAddPrescriptionSelected();
                                break;

                            case 1:
                                if (UserStore.isOtpVerified(prefs)) {
                                    launchQrScanner();
                                } else {
                                    LoginPromptDialogFragment dialogFragment = LoginPromptDialogFragment
                                            .newInstance("qr_code_flow");
                                    dialogFragment.show(getFragmentManager(), "LoginPromptDialogFragment");
                                }

                                break;

                            default:
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // The FAB tap is tracked after the dialog is shown, whichever item is later
                // chosen.
                FenritecApplication.getInstance().getAnalyticsTracker().trackFabClicked();
            }
        });
    }

    /**
     * Requests the city list. A successful, non-empty result is cached and then resolved to a
     * city. Any other outcome falls back to the cached list through loadSavedCityConfig.
     */
    private void fetchCityConfig() {

        Logger.logDebug("from city config api");
        ApiFactory.createDefaultService().getCityConfig(new retrofit.Callback<BaseVo<ArrayList<City>>>() {
            @Override
            public void success(BaseVo<ArrayList<City>> baseVo, retrofit.client.Response response) {

                // cityConfigs is assigned before the success check. On a failed response,
                // loadSavedCityConfig overwrites it with the cached list.
                cityConfigs = baseVo.getStatus();

                if (baseVo.getSuccess() && cityConfigs != null && cityConfigs.size() != 0) {
                    // CITY CONFIG API Success
                    UserStore.saveCities(prefs, cityConfigs);

                    // Check if required permissions are granted
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        // show last fetched city Details
                        restoreSavedCity();
                        setupToolbar();
                    } else {
                        Logger.logDebug("initialising LocationUtil");
                        locationHelper.requestLocation(1);
                    }

                } else {
                    // CITY CONFIG API Failed

                    // show last fetched city config.
                    loadSavedCityConfig();
                }
            }

            @Override
            public void failure(RetrofitError error) {

                // CITY CONFIG API Failed

                // show last fetched city config.
                loadSavedCityConfig();
            }
        });
    }

    /**
     * Reads the cached city list and hides any empty view first. When the cache is empty, the
     * empty view's retry button calls this method again, which rereads the cache and makes no
     * network request.
     */
    private void loadSavedCityConfig() {

        Logger.logDebug("in saved city config");
        cityConfigs = UserStore.getCities(prefs);

        hideEmptyView();

        if (cityConfigs != null && cityConfigs.size() != 0) {
            // show last fetched city config and detect the nearest city if possible

            // Check if required permissions are granted
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // show last fetched city config.
                restoreSavedCity();
                setupToolbar();

            } else {
                Logger.logDebug("initialising LocationUtil");
                locationHelper.requestLocation(1);
            }
        } else {
            showEmptyView(getString(R.string.city_not_found),
                    getString(R.string.please_try_again), 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadSavedCityConfig();
                        }
                    });
        }
    }

    /**
     * Starts location updates and the helper's timer together. onActivityResult also calls this
     * after a settings change, once the helper is connected.
     */
    @Override
    public void onSettingsReady() {

        locationHelper.startLocationUpdates();
        locationHelper.locationTimer.start();
        Logger.logDebug("timer start");
    }

    @Override
    public void onLocationFound(Location location) {

        // A fix is stored and turned into an address through fetchAddress, whose result arrives in
        // an address callback. A null fix is only logged, and this method builds no spinner for
        // it.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Logger.logDebug("Location: " + latitude + ", " + longitude);

            locationHelper.fetchAddress(location);
        } else {
            Logger.logDebug("Location: null");
        }
    }

    @Override
    public void onAddressDetailsFound(String address, String cityName, String area) {
        Logger.logDebug(address);
        if (TextUtils.isEmpty(cityName)) {
            DialogUtils.showAlertDialog(context, getString(R.string.label_oops),
                    getString(R.string.not_able_to_detect_location),
                    getString(R.string.label_ok), null, null, null, true);

            // show last fetched city Details
            restoreSavedCity();
            selectedCityIndex = -1;
            setupToolbar();
        } else {

            // Find city list item from cityName
            for (City city : cityConfigs) {

                // equals is case-sensitive, so a name that differs only in letter case counts as
                // not found.
                if (city.getCityName().equals(cityName)) {

                    // saving city for UX
                    prefs.putString("com.fenritec.user.data.user.city.default",
                            new Gson().toJson(city));

                    // The id is stored as well. fetchMissingProfileData reads this key when it
                    // fetches languages.
                    prefs.putInt("com.fenritec.user.data.user.city_id", city.getCityId());
                    Logger.logDebug("Saving cssssssssssity: " + city.getCityName());

                    // saving for further API calls
                    FenritecApplication.city = city;

                    if (homeFragment != null) {
                        homeFragment.setLocationName(area + ", " + city.getCityName());
                        homeFragment.setCoordinates(latitude, longitude);
                        homeFragment.refresh();
                    }

                    // Changing city name for current location
                    City detect = cityList.get(0);
                    // Only the detect entry's name changes, and notifyDataSetChanged redraws the
                    // existing spinner. This path does not call setupToolbar.
                    detect.setCityName(area + ", " + city.getCityName());
                    cityList.remove(0);

                    // Repositioning to index 0
                    cityList.add(0, detect);
                    cityAdapter.notifyDataSetChanged();

                    // disconnecting locationutil
                    if (locationHelper != null && locationHelper.isConnected()) {
                        locationHelper.disconnect();
                    }

                    // The method returns at the first matching city, so a later entry with the
                    // same name is never reached.
                    return;
                }
            }

            // Current city not found in Business City config
            // Restore saved city
            restoreSavedCity();
            selectedCityIndex = -1;
            setupToolbar();
        }
    }

    @Override
    public void onAddressFound(String address, String cityName) {
        Logger.logDebug(address);
        if (TextUtils.isEmpty(cityName)) {
            DialogUtils.showAlertDialog(context, null,
                    getString(R.string.pls_select_city),
                    getString(R.string.label_ok), null, null, null, true);

            // show last fetched city Details
            restoreSavedCity();
            selectedCityIndex = -1;
            setupToolbar();
        } else {

            // Find city list item from cityName
            for (City city : cityConfigs) {

                if (city.getCityName().equals(cityName)) {

                    // saving city for UX
                    prefs.putString("com.fenritec.user.data.user.city.default",
                            new Gson().toJson(city));

                    prefs.putInt("com.fenritec.user.data.user.city_id", city.getCityId());
                    Logger.logDebug("Saving city: " + city.getCityName());

                    // saving for further API calls
                    FenritecApplication.city = city;

                    if (homeFragment != null) {
                        homeFragment.setLocationName(city.getCityName());
                        selectedCityIndex = -1;
                        setupToolbar();
                    }

                    // disconnecting locationutil
                    if (locationHelper != null && locationHelper.isConnected()) {
                        locationHelper.disconnect();
                    }

                    return;
                }
            }

            // Current city not found in Business City config
            // Restore saved city
            restoreSavedCity();
            selectedCityIndex = -1;
            setupToolbar();
        }
    }

    /**
     * Rereads the saved city from prefs each time. When none is stored, the first configured city
     * is used. That fallback reads cityConfigs.get(0), so it needs a non-empty list;
     * fetchCityConfig and loadSavedCityConfig call this only after checking that.
     */
    private void restoreSavedCity() {
        if (prefs.getString("com.fenritec.user.data.user.city.default", "") != null) {
            savedCity = new Gson().fromJson(prefs.getString("com.fenritec.user.data.user.city.default",
                    ""), City.class);
        }
        if (savedCity != null) {
            Logger.logDebug("Found saved city: " + savedCity.getCityName());
            FenritecApplication.city = savedCity;
            if (homeFragment != null) {
                homeFragment.setLocationName(savedCity.getCityName());
            }
        } else { // fallback
            FenritecApplication.city = cityConfigs.get(0);

            if (homeFragment != null) {
                homeFragment.setLocationName(cityConfigs.get(0).getCityName());
            }
        }
    }

    @Override
    public void onTimeout() {
        Logger.logDebug("onfinish");
        // disconnecting locationutil
        if (locationHelper != null && locationHelper.isConnected()) {
            locationHelper.disconnect();
        }

        // show last fetched city Details
        restoreSavedCity();
        selectedCityIndex = -1;
        setupToolbar();
    }

    /**
     * Reads the extras of the intent that created the activity and dispatches on "topic". A
     * missing or null topic does nothing.
     */
    private void handleIntentExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("topic")) {

            String topic = extras.getString("topic");
            if (topic == null) {
                return;
            }

            // confirmStatus is set only when both isReminder and isConfirmed are present.
            // Otherwise it keeps -1, which the live_status and show_play_store cases check.
            if (extras.containsKey("isReminder") && extras.containsKey("isConfirmed")) {
                confirmStatus = extras.getInt("isConfirmed");
            }

            switch (topic) {

                // The business JSON is parsed and serialised again for the payment screen. A parse
                // exception is printed, and no screen is opened in that case.
                case "show_payment_screen":
                    try {
                        Business business = null;
                        if (extras.containsKey("business")) {

                            business = new Gson().fromJson(extras.getString("business", ""),
                                    Business.class);
                        }

                        if (business != null) {
                            isPaymentPending = true;
                            Intent paymentIntent = new Intent(context, PaymentChargesActivityV2.class);
                            paymentIntent.putExtra("business", new Gson().toJson(business));
                            paymentIntent.putExtra("payment_flow", 1);
                            startActivityForResult(paymentIntent, PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                // The membership tab is index 4, the same slot as the account tab.
                case "fenritec_membership":
                    selectMembershipTab();
                    break;

                // With a confirm status, the token action is sent at once: 1 maps to T_CANCEL and
                // any other non-negative value maps to T_CONFIRM, so for example isConfirmed 0
                // confirms. Without one, the booking status screen opens directly. Nothing happens
                // when tokenId is missing.
                case "live_status":

                    final int tokenId;
                    if (extras.containsKey("tokenId")) {
                        tokenId = extras.getInt("tokenId");
                        pendingToken = new Token();
                        pendingToken.setTokenId(tokenId);

                        if (extras.containsKey("queueId")) {
                            int queueId = extras.getInt("queueId");
                            pendingToken.setQueueId(queueId);
                        }

                        if (confirmStatus > -1) {

                            final String statusType = (confirmStatus == 1) ? "T_CANCEL" : "T_CONFIRM";

                            confirmToken(true, statusType, pendingToken.getTokenId(),
                                    pendingToken.getQueueId(), tokenActionCallback);

                            // The originating notification is removed once the action request has
                            // been sent.
                            if (extras.containsKey("NotificationId")) {
                                int notificationId = extras.getInt("NotificationId");
                                NotificationManager notificationManager = (NotificationManager) getSystemService(
                                        Context.NOTIFICATION_SERVICE);

                                if (notificationManager != null) {
                                    notificationManager.cancel(notificationId);
                                }
                            }
                        } else {
                            openBookingStatus(pendingToken);
                        }
                    }
                    break;

                // A missing tokenId or queueId is sent as 0. A button value of "yes" maps to
                // T_PROCESS and "no" maps to T_CANCEL; any other value leaves the status type
                // null.
                case "status_check":
                    int tokenId2 = 0, queueId2 = 0;
                    String statusType = null;

                    if (extras.containsKey("tokenId")) {
                        tokenId2 = extras.getInt("tokenId");
                    }
                    if (extras.containsKey("queueId")) {
                        queueId2 = extras.getInt("queueId");
                    }
                    if (extras.containsKey("button")) {
                        String button = extras.getString("button");
                        if (button != null && button.equals("yes")) {
                            statusType = "T_PROCESS";
                        } else if (button != null && button.equals("no")) {
                            statusType = "T_CANCEL";
                        }
                    }

                    updateTokenStatus(tokenId2, queueId2, statusType);

                    if (extras.containsKey("NotificationId")) {
                        int notificationId = extras.getInt("NotificationId");
                        NotificationManager notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(notificationId);
                    }
                    break;

                // This topic is accepted but takes no action here.
                case "access_wifi":
                    break;

                case "show_play_store":

                    if (extras.containsKey("NotificationId")) {
                        int notificationId = extras.getInt("NotificationId");
                        NotificationManager notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(notificationId);
                        }
                    }
                    // The store opens only when isConfirmed was 0, which needs both the isReminder
                    // and isConfirmed extras. For example, isConfirmed 1 only dismisses the
                    // notification.
                    if (confirmStatus == 0) {
                        AppUtils.openPlayStore(this);
                    }

                    break;
            }
        }
    }

    // call token action API
    protected void confirmToken(boolean showProgress, String statusType,
                                 Integer tokenId, Integer queueId, retrofit.Callback<BaseVo> callback) {

        // The progress dialog is optional. Callbacks passed in are expected to hide it, as
        // tokenActionCallback does on both outcomes.
        if (showProgress) {
            DialogUtils.showProgressDialog(this, null, getString(R.string.please_wait), false);
        }
        JsonObject params = new JsonObject();
        params.addProperty("tokenId", tokenId);
        params.addProperty("queueId", queueId);
        params.addProperty("statusType", statusType);

        ApiFactory.createDefaultService().confirmToken(params, callback);
    }

    // redirect to booking status screen if successful
    retrofit.Callback<BaseVo> tokenActionCallback = new retrofit.Callback<BaseVo>() {
        @Override
        public void success(BaseVo baseVo, retrofit.client.Response response) {

            DialogUtils.hideProgressDialog();

            if (!baseVo.getSuccess()) {
                DialogUtils.showAlertDialog(context, null,
                        ErrorResponse.getErrorMessage(baseVo.getError(), context),
                        context.getString(R.string.label_ok), null, null, null, true);

                // open booking status screen
                if (pendingToken != null) {
                    openBookingStatus(pendingToken);
                }

                return;
            }

            // confirmStatus 1 means the request was a cancel: a toast is shown and no screen is
            // opened. Any other value shows the confirm toast and opens the booking status screen.
            if (confirmStatus == 1) {
                DialogUtils.showToast(getApplicationContext(), getString(R.string.you_have_canceled_token));
                FenritecApplication.getInstance().getAnalyticsTracker().trackTokenCancelled(pendingToken.getTokenId());

            } else {
                DialogUtils.showToast(getApplicationContext(), getString(R.string.you_have_confirmed_token));
                FenritecApplication.getInstance().getAnalyticsTracker().trackTokenConfirmed(pendingToken.getTokenId());

                // open booking status screen
                if (pendingToken != null) {
                    openBookingStatus(pendingToken);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(getApplicationContext(), error);
            // open booking status screen
            if (pendingToken != null) {
                openBookingStatus(pendingToken);
            }
        }
    };

    /**
     * The booking status screen receives the token and queue ids as "tokenId" and "queueId"
     * extras.
     */
    private void openBookingStatus(Token token) {

        Intent intent = new Intent(context, BookingStatusActivity.class);
        intent.putExtra("tokenId", token.getTokenId());
        intent.putExtra("queueId", token.getQueueId());
        startActivity(intent);

    }

    private void selectMembershipTab() {
        if (tabLayout != null) {
            final TabLayout.Tab membershipTab = tabLayout.getTabAt(4);
            if (membershipTab != null) {
                membershipTab.select();
            }
        }
    }

    //simple update token status API
    private void updateTokenStatus(int tokenId, int queueId, final String statusType) {

        // Shows a blocking progress dialog that both callbacks hide. channelId is always sent as
        // 0.
        DialogUtils.showProgressDialog(this, null, getString(R.string.please_wait), false);

        JsonObject params = new JsonObject();
        params.addProperty("tokenId", tokenId);
        params.addProperty("queueId", queueId);
        params.addProperty("statusType", statusType);
        params.addProperty("channelId", 0);

        ApiFactory.createDefaultService().updateTokenStatus(params, new retrofit.Callback<BaseVo>() {
            @Override
            public void success(BaseVo baseVo, retrofit.client.Response response) {

                DialogUtils.hideProgressDialog();

                if (!baseVo.getSuccess()) {
                    DialogUtils.showAlertDialog(context, null,
                            ErrorResponse.getErrorMessage(baseVo.getError(), context),
                            context.getString(R.string.label_ok), null, null, null, true);
                    return;
                }

                // A notification opened without a yes or no answer has no status type.
                switch (String.valueOf(statusType)) {
                    // String.valueOf turns a null status into "null", which matches no case, so no
                    // toast is shown. Both named statuses show the same thanks message.
                    case "T_CANCEL":
                        DialogUtils.showToast(getApplicationContext(), "Thank you for your response.");
                        break;
                    case "T_PROCESS":
                        DialogUtils.showToast(getApplicationContext(), "Thank you for your response.");
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                DialogUtils.hideProgressDialog();
                ErrorHelper.handleError(getApplicationContext(), error);
            }
        });
    }

    /**
     * Runs only while a network is available. When it is not, the version check and every fetch
     * below are skipped. Any exception thrown while the requests are being set up is caught and
     * printed.
     */
    private void checkAppConfig() {

        try {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                return;
            }

            // Check app version
            ApiFactory.createDefaultService().appConfig(AppUtils.getAppVersionName(this),
                    new retrofit.Callback<AppConfig>() {
                        @Override
                        public void success(AppConfig appConfig, Response response) {

                            // A forced update shows a dialog whose buttons both finish the
                            // activity; the positive button opens the store first.
                            if (appConfig != null && appConfig.getForceUpdate() != null
                                    && appConfig.getForceUpdate() == 1) {

                                // forced update: clear the saved push registration id
                                prefs.putString("com.fenritec.user.data.user.push_registration_id", null);

                                DialogUtils.showAlertDialog(context,
                                        getString(R.string.version_force_update_popup_title),
                                        getString(R.string.version_force_update_popup_message),
                                        getString(R.string.version_update_app),
                                        getString(R.string.version_close_app),
                                        null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        finish();
                                                        break;

                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        AppUtils.openPlayStore(MainActivity.this);
                                                        finish();
                                                        break;
                                                }
                                            }
                                        }, false);
                            }

                            // The force-logout flag and the config's version are stored when
                            // requested and cleared otherwise, so each config response replaces
                            // the previous values.
                            if (appConfig != null && appConfig.getForceLogout() != null
                                    && appConfig.getForceLogout() == 1) {

                                // set force logout flag
                                prefs.putBoolean("com.fenritec.user.data.force_logout", true);

                                // save the version from the config
                                prefs.putString("com.fenritec.user.data.force_app_version", appConfig.getVersion());
                            } else {

                                // reset force logout flag
                                prefs.putBoolean("com.fenritec.user.data.force_logout", false);

                                // clear the saved version
                                prefs.putString("com.fenritec.user.data.force_app_version", null);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.logDebug("Failed to check version");
                        }
                    });

            // The language, preference and group member fetches run only for OTP-verified users,
            // and they use the stored user's city id and the stored user id.
            if (UserStore.isOtpVerified(prefs)) {
                fetchLanguages(UserStore.getUser(prefs).getUserCityId());
                fetchUserPreference(prefs.getInt("com.fenritec.user.data.user.user_id", 0));
                fetchGroupMembers();
            }

            // Plans are fetched for every user, and a successful plan response then triggers
            // fetchUserTier.
            fetchFreemiumPlans();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests every plan type, stores the tiers when present, and then fetches the user's tier. A
     * success flag of false stops before the tier request.
     */
    private void fetchFreemiumPlans() {

        Map<String, Object> params = new HashMap<>();
        params.put("type", "all");

        ApiFactory.createDefaultService().getFreemiumPlans(params,
                new retrofit.Callback<BaseVo<FreemiumPlansResponse>>() {
                    @Override
                    public void success(BaseVo<FreemiumPlansResponse> baseVo,
                                        retrofit.client.Response response) {

                        if (!baseVo.getSuccess()) {
                            return;
                        }

                        if (baseVo.getStatus() != null) {
                            UserStore.saveFreemiumTiers(prefs, baseVo.getStatus());
                        }

                        // fetch user tier
                        fetchUserTier();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.logDebug("Failed to fetch freemium tiers");
                    }
                });
    }

    /**
     * userId is added only when the stored id is positive; with the default of 0 the request goes
     * out without it.
     */
    private void fetchUserTier() {

        Map<String, Object> params = new HashMap<>();
        int userId = prefs.getInt("com.fenritec.user.data.user.user_id", 0);
        if (userId > 0) {
            params.put("userId", userId);
        }

        ApiFactory.createDefaultService().getUserTier(params,
                new retrofit.Callback<BaseVo<FreemiumTier>>() {
                    @Override
                    public void success(BaseVo<FreemiumTier> baseVo,
                                        retrofit.client.Response response) {

                        if (!baseVo.getSuccess()) {
                            return;
                        }

                        if (baseVo.getStatus() != null) {
                            UserStore.saveUserTier(prefs, baseVo.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.logDebug("Failed to fetch freemium tiers");
                    }
                });
    }

    /**
     * The cached group member list is cleared when the response carries error code 352 or the HTTP
     * status is 404. Any other failure leaves the cache as it was.
     */
    private void fetchGroupMembers() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        ApiFactory.createDefaultService().getGroupMembers(params,
                new retrofit.Callback<BaseVo<ArrayList<ProfileMember>>>() {
                    @Override
                    public void success(BaseVo<ArrayList<ProfileMember>> baseVo,
                                        retrofit.client.Response response) {

                        if (!baseVo.getSuccess()) {
                            if (baseVo.getError().getCode() == 352) {
                                // reinitialize dependent member list
                                UserStore.clearGroupMembers(prefs);
                            }
                            return;
                        }
                        if (baseVo.getStatus() != null) {
                            UserStore.saveGroupMembers(prefs, baseVo.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        if (error != null && error.getResponse() != null
                                && error.getResponse().getStatus() == 404) {

                            // reinitialize dependent member list as no member record found
                            UserStore.clearGroupMembers(prefs);
                        }
                    }
                });
    }

    /**
     * Stores the city's languages when the response succeeds. A null body or a success flag of
     * false leaves the stored list unchanged.
     */
    private void fetchLanguages(Integer cityId) {
        ApiFactory.createDefaultService().getLanguages(cityId,
                new retrofit.Callback<BaseVo<ArrayList<Language>>>() {
                    @Override
                    public void success(BaseVo<ArrayList<Language>> baseVo, retrofit.client.Response response) {

                        if (baseVo == null || !baseVo.getSuccess()) {
                            return;
                        }

                        if (baseVo.getStatus() != null) {
                            UserStore.saveLanguages(prefs, baseVo.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.logDebug("Failed to fetch languages");
                    }
                });
    }

    /**
     * Stores the user's preferences on success. A null body or a success flag of false changes
     * nothing.
     */
    private void fetchUserPreference(Integer userId) {
        ApiFactory.createDefaultService().getUserPreference(userId,
                new retrofit.Callback<BaseVo<UserPreference>>() {
                    @Override
                    public void success(BaseVo<UserPreference> baseVo, retrofit.client.Response response) {

                        if (baseVo == null || !baseVo.getSuccess()) {
                            return;
                        }

                        if (baseVo.getStatus() != null) {
                            UserStore.saveUserPreference(prefs, baseVo.getStatus());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.logDebug("Failed to fetch preferences");
                    }
                });
    }

    /**
     * Requires the GET_ACCOUNTS permission. It uses the first device account whose name matches
     * the email pattern while a network is available, and the break stops after that one request.
     * The email is stored before sending. Success marks force_update_email as DONE so
     * fetchMissingProfileData skips it later, and failure clears the stored email so a later
     * launch retries.
     */
    private void syncAccountEmail(final User user) {
        // needs the GET_ACCOUNTS permission
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && NetworkUtils.isNetworkAvailable(context)) {

                final String email = account.name;
                JsonObject params = new JsonObject();
                params.addProperty("userName", user.getUserName());
                params.addProperty("userMobile", user.getUserMobile());
                params.addProperty("userEmail", email);
                params.addProperty("userCityId", user.getUserCityId());
                params.addProperty("userId", user.getUserId());

                prefs.putString("com.fenritec.user.data.user.email", email);
                ApiFactory.createDefaultService().updateUserProfile(params, new retrofit.Callback<BaseVo>() {
                    @Override
                    public void success(BaseVo baseVo, retrofit.client.Response response) {

                        if (baseVo.getSuccess()) {
                            prefs.putString("com.fenritec.user.data.force_update_email", "DONE");
                        } else {
                            // clear for next retry
                            prefs.putString("com.fenritec.user.data.user.email", null);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        prefs.putString("com.fenritec.user.data.user.email", null);
                    }
                });
                break;
            }
        }
    }

    /**
     * Each fetch runs only for a verified user whose pref key is still unset. Once a key has a
     * value, that fetch is not repeated on later launches.
     */
    private void fetchMissingProfileData() {
        if ((prefs.getString("com.fenritec.user.data.force_update_email", null) == null)
                && UserStore.isOtpVerified(prefs)) {
            syncAccountEmail(UserStore.getUser(prefs));
        }
        if ((prefs.getString("com.fenritec.user.data.language_list", null) == null)
                && UserStore.isOtpVerified(prefs)) {
            fetchLanguages(prefs.getInt("com.fenritec.user.data.user.city_id", 0));
        }

        if ((prefs.getString("com.fenritec.user.data.user_preference", null) == null)
                && UserStore.isOtpVerified(prefs)) {
            fetchUserPreference(prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        }
    }

    /**
     * recreate passes saved state to the new onCreate, so the upgrade card launch, which needs a
     * null bundle, is not repeated.
     */
    public void onUpgradeSuccess() {
        Logger.logDebug("upgrade success");
        recreate();
    }

    public void onUpgradeFailed() {
        Logger.logDebug("upgrade failed");
    }

    /**
     * Resumes the action the login prompt interrupted, using the tag passed when the prompt was
     * created. Tags not listed here are ignored.
     */
    @Override
    public void onLoginFinished(String flowType) {

        switch (flowType) {
            case "prescription_flow":
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    requestCameraPermission(activity, Manifest.permission.CAMERA,
                            getString(R.string.camera_permission_required));

                } else {

                    Logger.logDebug("initialising camera");
                    prescriptionCamera = new CameraHelper(activity);
                    prescriptionCamera.openCamera();
                }
                break;

            case "qr_code_flow":
                launchQrScanner();
                break;

            case "refer_flow":
                Intent referFenritecIntent = new Intent(context, ReferFenritecActivity.class);
                referFenritecIntent.putExtra("refer_type", "refer_business");
                context.startActivity(referFenritecIntent);
                break;

            case "discounts_flow":
                recreate();
                break;
        }
    }

    @Override
    public void onPopupAction(int action) {
        Logger.logDebug("wifi popup success");
        if (homeFragment != null) {
            homeFragment.onWifiPopupAction(action);
        }
    }

    @Override
    public void onTokenUpdated() {
        if (homeFragment != null) {
            homeFragment.refresh();
        }
    }

    /**
     * Starts the ZXing scanner for QR codes only, with no beep and the orientation unlocked. Its
     * result comes back through onActivityResult.
     */
    private void launchQrScanner() {
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Expects the scanned text to have exactly two comma-separated parts, the first being an
     * integer queue id. For example, "42,ABC" yields queue 42, while "42" or "42,A,B" shows
     * "Invalid QR code". It then looks for today's live tokens in that queue and decides which
     * screen to open.
     */
    private void processQrCode(String qrData) {
        Logger.logDebug("in processQrCode");

        // The match state is reset before each scan, because the delayed runnable reads these
        // fields.
        queuedToken = null;
        matchedTokenCount = 0;

        int queueId;
        try {
            String[] parts = qrData.split(",");
            if (parts.length != 2) {
                throw new Exception();
            }

            queueId = Integer.parseInt(parts[0]);
            String queueToken = String.valueOf(parts[1]);

        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showToast(context, "Invalid QR code");
            return;
        }

        FenritecApplication.getInstance().getAnalyticsTracker().trackQrCodeScanned(queueId);

        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));
        ApiFactory.createDefaultService().getUserTokens(params, new retrofit.Callback<BaseVo<TokenList>>() {
            @Override
            public void success(BaseVo<TokenList> baseVo, Response response) {
                DialogUtils.hideProgressDialog();
                if (!baseVo.getSuccess()) {
                    DialogUtils.hideProgressDialog();
                    DialogUtils.showToast(context, getString(R.string.unable_to_fetch_error));
                    return;
                }

                if (baseVo.getStatus() != null && baseVo.getStatus().getLiveTokens() != null
                        && baseVo.getStatus().getLiveTokens().size() != 0) {

                    for (Token token : baseVo.getStatus().getLiveTokens()) {

                        // token of this queue that belongs to the current day
                        if (token.getQueueId() == queueId && DateUtils.getCurrentTimestamp()
                                .contains(token.getJoinDate())) {
                            Logger.logDebug("found token for this queue & token belongs to current day");

                            // T_PROCESS and T_PRESENT tokens are counted as they are. T_ABSENT and
                            // T_CREATE tokens are counted and also sent a T_PRESENT change. Every
                            // other status is ignored.
                            switch (token.getStatusType()) {

                                case "T_PROCESS":
                                case "T_PRESENT":
                                    Logger.logDebug("token is in present|process state");
                                    matchedTokenCount++;
                                    queuedToken = token;
                                    break;

                                case "T_ABSENT":
                                case "T_CREATE":
                                    Logger.logDebug("changing token status to present...");
                                    matchedTokenCount++;
                                    queuedToken = token;

                                    changeTokenStatus(context, true, "T_PRESENT", queueId,
                                            token.getTokenId(), new retrofit.Callback<BaseVo>() {
                                                @Override
                                                public void success(BaseVo base, Response response) {

                                                    DialogUtils.hideProgressDialog();

                                                    if (!base.getSuccess()) {
                                                        DialogUtils.showAlertDialog(context, null,
                                                                ErrorResponse.getErrorMessage(base.getError(), context),
                                                                context.getString(R.string.label_ok),
                                                                null, null, null, true);
                                                        return;
                                                    }

                                                    Logger.logDebug("token marked present");
                                                    DialogUtils.showToast(context, "You have been marked present");
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    DialogUtils.hideProgressDialog();
                                                    DialogUtils.showToast(context, context.getString(R.string.error_unknown));
                                                }
                                            }, null, 6);

                                    break;

                                default:
                                    Logger.logDebug("token is cancelled|closed");
                                    break;
                            }
                        } else {
                            Logger.logDebug("token does not belong to current timeslot or queue");
                        }
                    }

                    // open the result after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.hideProgressDialog();
                            if (matchedTokenCount == 1) {
                                openBookingStatus(queuedToken);

                            } else if (matchedTokenCount > 1) {
                                selectLiveTab();
                            } else {
                                openBusinessProfile(queueId);
                            }
                        }
                    }, 2000);

                } else {
                    // With no live tokens at all, the business profile opens at once, without the
                    // delay.
                    DialogUtils.hideProgressDialog();
                    Logger.logDebug("no live tokens..show queue profile");
                    openBusinessProfile(queueId);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                DialogUtils.hideProgressDialog();
                DialogUtils.showToast(context, getString(R.string.unable_to_fetch_error));
            }
        });
    }

    /**
     * The business profile screen gets only the queue id, as its "queueId" extra.
     */
    private void openBusinessProfile(int queueId) {
        // Open business profile of the queue
        Intent intent = new Intent(context, BusinessProfileActivity.class);
        intent.putExtra("queueId", queueId);
        startActivity(intent);
    }

    /**
     * Tab 1 is the live tab. The tab listener then clears its red dot and hides the filter
     * controls.
     */
    private void selectLiveTab() {
        final TabLayout.Tab liveTabItem = tabLayout.getTabAt(1);
        if (liveTabItem != null) {
            liveTabItem.select();
        }
    }

    /**
     * Requests the Location permission.
     * If a rationale should be shown, a dialog explains it before the permission is requested,
     * otherwise it is requested directly.
     */
    private void requestLocationPermission(final Activity activity, final String permission,
                                           String rationale) {
        // Verify that the permission has not been granted yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(rationale).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The request is made only from the OK button, so dismissing the rationale
                        // dialog any other way requests nothing.
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission},
                                LOCATION_PERMISSION_REQUEST);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Request the permission directly.
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission},
                        LOCATION_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * Requests the Camera permission.
     * If a rationale should be shown, a dialog explains it before the permission is requested,
     * otherwise it is requested directly.
     */
    private void requestCameraPermission(final Activity activity, final String permission,
                                         String rationale) {
        // Verify that the permission has not been granted yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(rationale).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // As with location, only the OK button leads to the request; the result
                        // arrives under CAMERA_PERMISSION_REQUEST.
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission},
                                CAMERA_PERMISSION_REQUEST);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Request the permission directly.
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, CAMERA_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * A camera grant opens the camera, creating a helper first when none exists. A location grant
     * calls requestLocation with 2. A denial of either shows an alert, and a location denial also
     * falls back to the saved city. Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Check if the only required permission has been granted
            if (grantResults.length >= 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug("Camera Permission Granted.");

                // Invoke camera
                if (prescriptionCamera == null) {
                    prescriptionCamera = new CameraHelper(activity);
                }
                prescriptionCamera.openCamera();

            } else {
                Logger.logDebug("Camera Permission Denied");
                DialogUtils.showAlertDialog(context, getString(R.string.label_oops),
                        getString(R.string.camera_permission_denied_msg),
                        getString(R.string.label_ok), null, null, null, true);
            }

        } else if (requestCode == LOCATION_PERMISSION_REQUEST) {

            if (grantResults.length >= 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logDebug("Location Permission Granted. Initialising LocationUtil.");
                locationHelper.requestLocation(2);
            } else {
                Logger.logDebug("Location Permission Denied");
                DialogUtils.showAlertDialog(context, getString(R.string.label_oops),
                        getString(R.string.location_permission_denied_msg),
                        getString(R.string.label_ok), null, null, null, true);

                // show last fetched city Details
                restoreSavedCity();
                selectedCityIndex = -1;
                setupToolbar();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("in onActivityResult MainActivity");

        // ZXing returns null for request codes that are not its own, so every other result falls
        // through to the else branch.
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Logger.logDebug("QR code scanning cancelled");
            } else {

                processQrCode(result.getContents());

                Logger.logDebug("QR Code: " + result.getContents());
            }
        } else {
            // For request code 5971, RESULT_OK waits 5 s behind a progress dialog and then
            // reconnects the helper or calls onSettingsReady. RESULT_CANCELED disconnects and
            // falls back to the saved city.
            if (requestCode == 5971) {

                switch (resultCode) {

                    case RESULT_OK:
                        Logger.logDebug("User changed location settings successfully");

                        DialogUtils.showProgressDialog(context, getString(R.string.please_wait),
                                getString(R.string.fetching_your_location), false);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.hideProgressDialog();

                                if (!locationHelper.isConnected()) {
                                    Logger.logDebug("location service not connected. " +
                                            "connecting again...");
                                    locationHelper.connect();
                                } else {
                                    Logger.logDebug("calling onConnected() in MainActivity");
                                    onSettingsReady();
                                }
                            }
                        }, 5000);
                        break;

                    case RESULT_CANCELED:
                        Logger.logDebug("User did not change location settings");
                        FenritecApplication.appVisible = true;

                        // disconnect the location client
                        if (locationHelper.isConnected()) {
                            locationHelper.disconnect();
                        }

                        restoreSavedCity();
                        selectedCityIndex = -1;
                        setupToolbar();
                        break;
                }
            }

            // prescriptionCamera is assigned when the camera is opened, and restored with its
            // photo path when this activity was recreated meanwhile.
            if (requestCode == CameraHelper.REQUEST_IMAGE_CAPTURE
                    && resultCode == RESULT_OK) {

                // The captured photo's path goes to the save screen, which is started for a
                // result.
                Intent addPrescription = new Intent(context, SavePrescriptionActivity.class);
                addPrescription.putExtra("photo_path", prescriptionCamera.getPhotoPath());
                startActivityForResult(addPrescription, SavePrescriptionActivity.requestCode);
            }

            // The upgrade card's result carries either a "success" or a "failed" extra. Success
            // recreates the activity, while failure is only logged.
            if (requestCode == UpgradeCardLaunchActivity.requestCode && resultCode == RESULT_OK) {

                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("success")) {
                        onUpgradeSuccess();
                    } else if (extras != null && extras.containsKey("failed")) {
                        onUpgradeFailed();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper writes its state, including the photo path, so CameraHelper.restoreState can
        // rebuild it in onCreate.
        if (prescriptionCamera != null) {
            prescriptionCamera.saveState(outState);
        }
    }

    /**
     * Builds a fixed set of five pages. Creating page 0 also stores it in homeFragment, which the
     * activity uses for every home interaction.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance();
                    homeFragment = (HomeFragment) fragment;
                    break;

                case 1:
                    // Creating the live page hides the red dot.
                    liveTokenRedDot.setVisibility(View.GONE);
                    fragment = LiveTokensFragment.newInstance();
                    break;

                case 2: // DUMMY tab for FAB
                    // An empty placeholder fills the FAB slot; the tab listener moves away from it
                    // after 50 ms.
                    fragment = new Fragment();
                    break;

                case 3:
                    fragment = HistoryFragment.newInstance();
                    break;

                case 4:
                    fragment = AccountFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public Parcelable saveState() {
            // Returning null keeps the adapter's page states out of the saved instance bundle.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so a notifyDataSetChanged on this adapter
            // destroys the pages and re-creates them through getItem.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Holds the views of one custom tab. The layout is inflated without a parent because TabLayout
     * attaches it as the tab's custom view. The count text and red dot start hidden, and setupTabs
     * and updateLiveBadge reveal them for the live tab.
     */
    private class TabBadgeView {

        View tabView;
        View redDot;
        ImageView tabImage;
        TextView tabTitle;
        TextView tokenCountText;

        TabBadgeView(int drawable, String title) {
            tabView = LayoutInflater.from(MainActivity.this.context)
                    .inflate(R.layout.count_badge, null);
            tabImage = (ImageView) tabView.findViewById(R.id.image_view_cart);
            tabTitle = (TextView) tabView.findViewById(R.id.text_view_tab_title);
            tabTitle.setText(title);
            tabImage.setImageResource(drawable);

            tokenCountText = (TextView) tabView.findViewById(R.id.text_view_token_count);

            tokenCountText.setVisibility(View.GONE);

            redDot = tabView.findViewById(R.id.view_red_dot);
            redDot.setVisibility(View.GONE);
        }
    }
}

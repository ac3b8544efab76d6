/*
 * Shows one queue's profile from the server and runs the booking flow that starts from it.
 * onCreate reads the queue id and calls loadQueueProfile, whose callback stores the profile,
 * attaches the two-tab pager and calls bindProfile to fill the header, today's timings, alerts,
 * the bookmark and the inactive state. The join button opens TimeSlotsActivity, and its result
 * sets scheduleToken, notes and selectedSlot before selectMemberAndBook picks who the booking is
 * for. createToken then either posts an immediate token or hands off to createScheduledToken, and
 * forced-payment queues continue through PaymentChargesActivityV2. Fields such as queueProfile,
 * tokenUserId, showTime and selectedSlot carry state between these asynchronous steps, and a
 * return from BookingStatusActivity finishes this screen with a booking_done result.
 */
package com.fenritec.user.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DateUtils;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.FreshchatHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.fragment.BaseFragment;
import com.fenritec.user.view.fragment.QueueInfoFragment;
import com.fenritec.user.view.fragment.QueueLiveFeedFragment;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.LiveAlert;
import com.fenritec.user.vo.ProfileMember;
import com.fenritec.user.vo.QueueProfile;
import com.fenritec.user.vo.TimeSlot;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * context, preferences, progressLayout, emptyLayout and the showLoading, hideLoading and showError
 * helpers are not declared here and come from BaseActivity.
 */
public class BusinessProfileActivity extends BaseActivity {

    /**
     * Assigned once, when the class is initialised, from the application-wide nextRequestCode
     * counter.
     */
    public static final int REQUEST_CODE = FenritecApplication.nextRequestCode();

    private TextView queueNameView, tagsView;
    private ImageView queueImageView, certifiedBadgeView;
    private TextView locationView, timingsView;
    private LinearLayout inactiveLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView joinLabel;
    private RelativeLayout joinButton;

    /**
     * Stays 0 when the intent carries no "queueId" extra, and that 0 is still sent in every
     * request and passed to the live feed tab.
     */
    private int queueId;
    /**
     * Null until the first load succeeds or a saved copy is restored, which is why the menu,
     * bookmark, join and result handlers check it before use.
     */
    private QueueProfile queueProfile;
    private ProfilePagerAdapter pagerAdapter;
    /**
     * Only set in onCreateOptionsMenu, so it is null while a profile load finishes before the menu
     * is built.
     */
    private MenuItem bookmarkItem;

    /**
     * Both hold the two halves of the last ISO date-time passed to createToken, split at "T".
     */
    private String joinDate, joinTime;
    /**
     * Copied from the argument of createToken so createTokenCallback can report in analytics
     * whether a join time was sent.
     */
    private boolean showTime;
    private String openStatusText;
    /**
     * Written only by formatTimings and read by bindProfile directly after that call.
     */
    private boolean openNow;
    /**
     * selectedSlot, scheduleToken and notes come from the TimeSlotsActivity result and decide how
     * createToken sends the booking.
     */
    private TimeSlot selectedSlot;
    private boolean scheduleToken;
    private String notes;
    /**
     * The person the pending createToken request is for; createTokenCallback checks the returned
     * token against it and then resets it to 0.
     */
    private Integer tokenUserId;
    /**
     * Index into the member list of the pick dialog; reset to 0 for each dialog, so confirming
     * without tapping a row books for the logged-in user.
     */
    private int selectedMemberIndex = 0;

    /**
     * findViewById searches the inflated content, so this must run after setContentLayout in
     * onCreate.
     */
    private void initViews() {
        progressLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyLayout = findViewById(R.id.rel_lay_empty_view);

        queueNameView = (TextView) findViewById(R.id.tv_queue_name);
        tagsView = (TextView) findViewById(R.id.tv_queue_tags);
        queueImageView = (ImageView) findViewById(R.id.img_queue);
        certifiedBadgeView = (ImageView) findViewById(R.id.img_fenritec_certified);
        inactiveLayout = (LinearLayout) findViewById(R.id.layout_queue_inactive);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.layout_tabs);
        joinButton = (RelativeLayout) findViewById(R.id.btn_join);
        joinLabel = (TextView) findViewById(R.id.tv_join);
        locationView = (TextView) findViewById(R.id.tv_location);
        timingsView = (TextView) findViewById(R.id.tv_timings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_business_profile, true);
        // Left blank until bindProfile sets the business name as the title.
        setTitle("");

        // Missing extras leave queueId at its default of 0 and the profile request still goes out.
        Bundle args = getIntent().getExtras();
        if(args != null) {
            if(args.containsKey("queueId")) {
                queueId = args.getInt("queueId");
            }
        }

        initViews();
        // The adapter is created now but only attached in the load callback, after queueProfile is
        // set, because the Info tab is built from it.
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        loadQueueProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the time slot, payment or booking screens
        // records another view.
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(this, "Business Profile Screen", getClass().getSimpleName());
    }

    private void reloadProfile() {
        loadQueueProfile();
        // The options menu is rebuilt before the async load returns, with the bookmark of the
        // profile shown so far until bindProfile runs.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_business_profile, menu);
        // Call and bookmark start hidden. bindProfile shows the bookmark once a profile is loaded
        // and the user is OTP-verified; a profile that came before the menu shows it here.
        menu.findItem(R.id.menu_item_call).setVisible(false);
        bookmarkItem = menu.findItem(R.id.action_bookmark);
        bookmarkItem.setVisible(false);
        // Inactive businesses or queues keep the bookmark hidden, the same rule bindProfile
        // applies when it shows the inactive layout.
        if(queueProfile != null && UserStore.isOtpVerified(preferences) && inactiveLayout.getVisibility() != View.VISIBLE) {
            bookmarkItem.setVisible(true);
            bookmarkItem.setIcon(queueProfile.getIsFavorite() == 1 ? R.drawable.ic_bookmark_white_filled : R.drawable.ic_bookmark_white_hollow);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_call) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            callIntent.setData(Uri.parse("tel:" + queueProfile.getMobile()));
            startActivity(callIntent);
            return true;
        }

        if(id == R.id.action_bookmark) {
            // Toggles: a filled bookmark (isFavorite 1) sends 0 to remove it, and any other value
            // sends 1 to add it.
            if(queueProfile != null && queueProfile.getIsFavorite() == 1) {
                setFavourite(0);
            } else {
                setFavourite(1);
            }
            return true;
        }

        if (id == R.id.action_help) {
            // The helper is initialised on first use, then the FAQ list is opened filtered to the
            // single tag "Queue".
            FreshchatHelper freshchatHelper = new FreshchatHelper(context);
            if(!freshchatHelper.isInitialized()) {
                freshchatHelper.init();
            }
            List<String> tags = new ArrayList<>();
            tags.add("Queue");
            freshchatHelper.showFaqs(tags);
            return true;
        }

        if(id == R.id.action_share) {
            // Any exception while building or starting the share chooser is printed and swallowed,
            // and the item still counts as handled.
            try {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.im_using_fenritec));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch(Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends status 1 to bookmark and 0 to remove it; the icon and isFavorite change only after the
     * server reports success, so a failed call leaves the old state on screen.
     */
    private void setFavourite(final int status) {
        if(queueProfile == null) {
            return;
        }
        DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);
        JsonObject paramObj = new JsonObject();
        paramObj.addProperty("queueId", queueId);
        // Falls back to 0 when no user id has been stored in preferences.
        paramObj.addProperty("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));
        paramObj.addProperty("businessId", queueProfile.getBusinessId());
        paramObj.addProperty("status", status);

        ApiFactory.createDefaultService().markFavourite(paramObj, new Callback<BaseVo>() {
            @Override
            public void success(BaseVo baseVo, Response response) {
                handleResponse(baseVo, response);
            }

            public void handleResponse(BaseVo baseVo, Response response) {
                // The progress dialog is dismissed before either branch so an error alert never
                // sits under it.
                DialogUtils.hideProgressDialog();

                if(!baseVo.getSuccess()) {
                    DialogUtils.showAlertDialog(context, null, ErrorResponse.getErrorMessage(baseVo.getError(), context), getString(R.string.label_ok), null, null, null, true);

                } else {
                    // Icon and model are updated together so the next tap in onOptionsItemSelected
                    // and any menu rebuild read the new value.
                    if(status == 1 ) {
                        DialogUtils.showToast(context, getString(R.string.bookmark_set_msg));
                        bookmarkItem.setIcon(R.drawable.ic_bookmark_white_filled);
                        queueProfile.setIsFavorite(1);
                    } else {
                        DialogUtils.showToast(context, getString(R.string.bookmark_removed_msg));
                        bookmarkItem.setIcon(R.drawable.ic_bookmark_white_hollow);
                        queueProfile.setIsFavorite(0);
                    }
                    FenritecApplication.getInstance().getAnalyticsTracker().trackBookmarkChanged(queueId, status);
                }
            }

            public void failure(RetrofitError error) {
                DialogUtils.hideProgressDialog();
                // Nothing on screen changes on a network failure apart from what ErrorHelper
                // shows.
                ErrorHelper.handleError(context, error);
            }
        });
    }

    private void loadQueueProfile() {
        // showLoading covers the screen until one of the callbacks calls hideLoading.
        showLoading();

        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("queueId", queueId);
        // Only OTP-verified users add their id; other requests carry queueId alone.
        if(UserStore.isOtpVerified(preferences)) {
            requestParams.put("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));
        }

        ApiFactory.createDefaultService().getQueueProfile(requestParams, new Callback<BaseVo<QueueProfile>>() {
            @Override
            public void success(BaseVo<QueueProfile> baseVo, Response response) {
                handleResponse(baseVo, response);
            }

            public void handleResponse(BaseVo<QueueProfile> baseVo, Response response) {
                hideLoading();

                if(!baseVo.getSuccess()) {
                    showError(ErrorResponse.getErrorMessage(baseVo.getError(), context), null, 0, null);
                } else {
                    // The whole profile is replaced on each successful load, and its queue id is
                    // overwritten with the id that was requested so later requests and analytics
                    // use the same value.
                    queueProfile = baseVo.getStatus();
                    queueProfile.setQueueId(queueId);
                    if(UserStore.isOtpVerified(preferences)) {
                        // The server's current cancellation count is kept in preferences for
                        // verified users only.
                        preferences.putInt("com.fenritec.user.data.user_cancellation_count", queueProfile.getCurrentCancellations());
                    }
                    // Attached on every successful load, including reloads after TimeSlotsActivity
                    // is cancelled, with the same adapter instance each time.
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);

                    bindProfile();
                }
            }

            public void failure(RetrofitError error) {
                hideLoading();
                ArrayList<Object> errMessages = ErrorHelper.buildErrorMessages(BusinessProfileActivity.this, error);
                // An error is shown only when ErrorHelper returns exactly three items, read as
                // title, detail and drawable id; any other result just leaves the loading view
                // hidden.
                if(errMessages != null && errMessages.size() == 3) {
                    showError(errMessages.get(0).toString(), errMessages.get(1).toString(), Integer.parseInt(errMessages.get(2).toString()), null);
                }
            }
        });
    }

    /**
     * Fills the screen from queueProfile; any exception while binding hides the bookmark and
     * replaces the screen with a generic error, and an empty queue name is treated as not found.
     */
    private void bindProfile() {
        try {
            if(TextUtils.isEmpty(queueProfile.getQueueName())) {
                showError("Doctor not found", null, R.drawable.ic_error_not_found, null);
                return;
            }

            setTitle(queueProfile.getBusinessName());
            queueNameView.setText(queueProfile.getQueueName());
            tagsView.setText(queueProfile.getTags());
            if(!TextUtils.isEmpty(queueProfile.getProfileImage())) {
                // Spaces in the image path are encoded before Picasso loads it, with the clinic
                // placeholder shown until the image arrives.
                String imagePath = DialogUtils.encodeSpaces(queueProfile.getProfileImage());
                Picasso.with(context)
                        .load(imagePath)
                        .placeholder(R.drawable.placeholder_clinic)
                        .into(queueImageView);
            } else {
                queueImageView.setImageResource(R.drawable.placeholder_clinic);
            }

            // A value of 1 shows the certified badge; any other value removes the badge view from
            // the layout.
            if(queueProfile.getFenritecCertified() == 1) {
                certifiedBadgeView.setImageResource(R.drawable.ic_fenritec_certified);
            } else {
                certifiedBadgeView.setVisibility(View.GONE);
            }

            locationView.setText(queueProfile.getLocation());
            // Besides returning the text, this call may set openNow, which the next line reads.
            String timings = formatTimings(queueProfile.getTimings());
            // openNow is read straight after formatTimings, which sets it only when the timings
            // hold "dd=ranges" entries. Other text leaves the value from the previous bind.
            if(openNow) {

                // Open case: the open_now label in bold green, then ": " and today's first-to-last
                // time range.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString openSpannable = new SpannableString(getString(R.string.open_now));
                openSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.medium_sea_green)), 0, openSpannable.length(), 0);
                openSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, openSpannable.length(), 0);
                builder.append(openSpannable);
                builder.append(": ");
                builder.append(timings);
                timingsView.setText(builder);
                openStatusText = getString(R.string.open_now);
            } else {
                // Closed case: only the bold red closed label is shown and the text returned by
                // formatTimings is not displayed.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString redSpannable = new SpannableString(getString(R.string.closed));
                redSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_fenritec_red)), 0, redSpannable.length(), 0);
                redSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, redSpannable.length(), 0);
                builder.append(redSpannable);
                timingsView.setText(builder);
                openStatusText = getString(R.string.closed);
            }

            // Queuing system 1 means walk-in queueing and shows the join label; any other value
            // shows the appointment label.
            joinLabel.setText(queueProfile.getQueuingSystem() == 1 ? getString(R.string.join_queue) : getString(R.string.book_appointment));

            // Set again on each bind, replacing the previous listener, and it always reads the
            // current queueProfile.
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTimeSlots();
                    FenritecApplication.getInstance().getAnalyticsTracker().trackJoinClicked(queueProfile.getBusinessName(), queueProfile.getQueueName(), queueProfile.getBusinessId(), queueProfile.getQueueId());
                }
            });

            // All live alert messages are joined with newlines into one notice dialog, which
            // appears again on every successful bind, including reloads.
            if(queueProfile.getLiveAlerts() != null && queueProfile.getLiveAlerts().size() > 0) {
                String alertText = null;
                for(LiveAlert liveAlert: queueProfile.getLiveAlerts()) {
                    if(alertText == null) {
                        alertText = liveAlert.getMessage();
                    } else {
                        alertText += "\n" + liveAlert.getMessage();
                    }
                }

                DialogUtils.showAlertDialog(context, "Notice", alertText, getString(R.string.label_ok), null, null, null, true);
            }

            if(UserStore.isOtpVerified(preferences)) {
                // The menu may not exist yet when the profile arrives, so bookmarkItem can still
                // be null here; onCreateOptionsMenu then shows it.
                if(bookmarkItem != null) {
                    bookmarkItem.setVisible(true);
                    if(queueProfile.getIsFavorite() ==1) {
                        bookmarkItem.setIcon(R.drawable.ic_bookmark_white_filled);
                    } else {
                        bookmarkItem.setIcon(R.drawable.ic_bookmark_white_hollow);
                    }
                }
            } else {
                if(bookmarkItem != null) {
                    bookmarkItem.setVisible(false);
                }
            }

            // && binds tighter than ||, so the queue is inactive when businessStatus is non-null
            // and not 1, or queueStatus is non-null and not 1; a null status counts as active.
            // Example: businessStatus 1 and queueStatus 0 shows the inactive layout.
            if(queueProfile.getBusinessStatus() != null && queueProfile.getBusinessStatus() != 1 || queueProfile.getQueueStatus() != null && queueProfile.getQueueStatus() != 1) {
                inactiveLayout.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                joinButton.setVisibility(View.GONE);
                // The menu may not exist yet here either; it starts with the bookmark hidden.
                if(bookmarkItem != null) {
                    bookmarkItem.setVisible(false);
                }
            } else {
                inactiveLayout.setVisibility(View.GONE);
            }

            // Reached only when binding got through without returning or throwing, so error
            // screens are not recorded as profile views.
            FenritecApplication.getInstance().getAnalyticsTracker().trackProfileViewed(queueProfile.getBusinessName(), queueProfile.getQueueName(), queueProfile.getBusinessId(), queueProfile.getQueueId());
        } catch (Exception e) {
            e.printStackTrace();
            if(bookmarkItem != null) {
                bookmarkItem.setVisible(false);
            }
            showError(getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
        }
    }

    /**
     * Passes the whole profile as JSON plus the cancellation figures; the chosen slot comes back
     * in onActivityResult under TimeSlotsActivity.REQUEST_CODE, and nothing happens while the
     * profile is null.
     */
    private void openTimeSlots() {
        if(queueProfile != null) {
            Intent intent = new Intent(context, TimeSlotsActivity.class);
            intent.putExtra("queue_profile", new Gson().toJson(queueProfile));
            intent.putExtra("booking_type", 1);
            intent.putExtra("queueId", queueId);
            intent.putExtra("currentCancellations", queueProfile.getCurrentCancellations());
            intent.putExtra("cancellationThreshold", queueProfile.getCancellationThreshold());
            startActivityForResult(intent, TimeSlotsActivity.REQUEST_CODE);
        }
    }

    // Timings come as comma-separated "dd=ranges" entries keyed by two-letter day codes;
    // returns today's range and sets openNow when today has an entry.
    private String formatTimings(String timings) {
        // A null or empty value returns early and leaves openNow as it was.
        if(TextUtils.isEmpty(timings)) {
            return getString(R.string.no_timings_found);
        }

        // Free text without "=" is shown as it stands, again without touching openNow.
        if(!timings.contains("=")) {
            return timings;
        }

        final Calendar c = Calendar.getInstance();
        // Calendar numbers the days from SUNDAY as 1 to SATURDAY as 7, which the switch compares
        // against.
        int day = c.get(Calendar.DAY_OF_WEEK);
        String[] days = timings.split(",");
        // The first entry for today wins and later entries are not read. Example on a Monday:
        // "mo=09:00 - 13:00|17:00 - 20:00,tu=10:00 - 18:00" matches "mo" and passes "09:00 -
        // 13:00|17:00 - 20:00" to formatSlotRange.
        for(String dayTimings: days) {
            String[] temp = dayTimings.split("=");
            // Lower-casing lets "Mo" or "MO" match the same case as "mo".
            String dayCode = temp[0].toLowerCase();
            String dayTime = temp[1];

            switch(dayCode) {
                case "su":
                    if(day == Calendar.SUNDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "mo":
                    if(day == Calendar.MONDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "tu":
                    if(day == Calendar.TUESDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "we":
                    if(day == Calendar.WEDNESDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "th":
                    if(day == Calendar.THURSDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "fr":
                    if(day == Calendar.FRIDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;

                case "sa":
                    if(day == Calendar.SATURDAY) {
                        openNow = true;
                        return formatSlotRange(dayTime);
                    }
                    break;
            }
        }

        // No entry for today means the screen shows the closed label.
        openNow = false;
        return getString(R.string.no_timings_found);
    }

    // Joins the start of the first "|"-separated range with the end of the last one.
    private String formatSlotRange(String ranges) {
        // split takes a regex, so the pipe is escaped to split on a literal "|".
        String[] slots = ranges.split("\\|");
        // For "09:00 - 13:00|17:00 - 20:00" the start is "09:00" from the first range and the end
        // is "20:00" from the last, so the 13:00 to 17:00 gap is not shown.
        String fromTime = slots[0].split(" - ")[0];
        String[] tempTimes = slots[slots.length - 1].split(" - ");
        String toTime = tempTimes[tempTimes.length - 1];

        // Each time is put on a fixed calendar day with ":00" seconds to make a full ISO
        // timestamp; only the time of day reaches the output pattern.
        String formattedFromTime = DateUtils.formatDate("2017-06-21T" + fromTime + ":00", "hh:mm aa");
        String formattedToTime = DateUtils.formatDate("2017-06-21T" + toTime + ":00", "hh:mm aa");

        return formattedFromTime + " - " + formattedToTime;
    }

    /**
     * showTime reaches createToken as it is, so true here means joinTime is sent. Whether the
     * booking is scheduled is decided by the scheduleToken field, which onActivityResult sets
     * before calling this.
     */
    private void selectMemberAndBook(final String date, final boolean showTime) {
        // Declared as Object because it mixes the logged-in User, always at index 0, with
        // ProfileMember entries for the group.
        final ArrayList<Object> members = new ArrayList<>();
        members.add(UserStore.getUser(preferences));
        selectedMemberIndex = 0;

        ArrayList<ProfileMember> groupMembers = UserStore.getGroupMembers(preferences);
        if (groupMembers != null && groupMembers.size() > 0) {
            members.addAll(groupMembers);
        }

        if (members.size() == 0) {
            return;
        }

        // With no group members the booking goes straight to createToken with no dialog; if the
        // stored user is not a User instance nothing is booked.
        if (members.size() == 1) {
            if (members.get(0) instanceof User) {
                createToken(((User) members.get(0)).getUserId(), null, date, showTime);
            }
            return;
        }

        // Each label shows the name over the mobile number in two greys; a member with no mobile
        // shows the dependent label in its place.
        CharSequence[] memberNames = new CharSequence[members.size()];
        for (Object obj : members) {
            if (obj instanceof User) {
                memberNames[members.indexOf(obj)] = Html.fromHtml("<font color=\"#4d4d4d\">" + ((User) obj).getUserName() + "</font>" + "<br/>" + "<font color=\"#9c9c9b\">" + ((User) obj).getUserMobile() + "</font>");
            } else if (obj instanceof ProfileMember) {
                memberNames[members.indexOf(obj)] = Html.fromHtml("<font color=\"#4d4d4d\">" + ((ProfileMember) obj).getName() + "</font>" + "<br/>" + "<font color=\"#9c9c9b\">" + ((TextUtils.isEmpty(((ProfileMember) obj).getMobile())) ? getString(R.string.dependent) : ((ProfileMember) obj).getMobile()) + "</font>");
            }
        }

        DialogUtils.showListAlertDialog(this, getString(R.string.select_a_member), null, memberNames, getString(R.string.label_confirm), getString(R.string.label_cancel), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (members.get(selectedMemberIndex) instanceof User) {
                            // The logged-in user books with no group id, while a group member also
                            // sends its group id.
                            createToken(((User) members.get(selectedMemberIndex)).getUserId(), null, date, showTime);
                        } else if (members.get(selectedMemberIndex) instanceof ProfileMember) {
                            createToken(((ProfileMember) members.get(selectedMemberIndex)).getUserId(), ((ProfileMember) members.get(selectedMemberIndex)).getGroupId(), date, showTime);
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                    default:
                        // Row taps report an index of 0 or more, while the dialog buttons use
                        // negative constants, so only taps on rows change the selection used by
                        // confirm.
                        if (which >= 0) {
                            selectedMemberIndex = which;
                        }
                        break;
                }
            }
        }, true, 0);
    }

    /**
     * date is expected as an ISO date-time: the text before "T" becomes the join date and the text
     * after it the join time.
     */
    private void createToken(final Integer tokenUserId, final Integer groupId, String date, boolean showTime) {

        if (TextUtils.isEmpty(date)) {
            return;
        }

        // Kept in fields because createTokenCallback, a shared field, has no other way to know who
        // and what was requested.
        this.tokenUserId = tokenUserId;
        this.showTime = showTime;

        joinDate = date.split("T")[0];
        joinTime = date.split("T")[1];

        // Scheduled bookings and queues with forced payment go through createScheduledToken and need the
        // slot picked in TimeSlotsActivity. Without a selected slot nothing is sent and no
        // progress dialog is shown.
        if (scheduleToken || (queueProfile != null && queueProfile.getForcePayment() == 1)) {
            if (selectedSlot != null) {
                createScheduledToken(tokenUserId, groupId, date, selectedSlot.getSlotId(), selectedSlot.getStatus());
            } else {
                return;
            }
        } else {
            DialogUtils.showProgressDialog(this, null, getString(R.string.please_wait), false);

            JsonObject paramObj = new JsonObject();
            // businessApp and appType are always sent as 0 from this screen.
            paramObj.addProperty("businessApp", 0);
            paramObj.addProperty("appType", 0);
            paramObj.addProperty("tokenQueueId", queueId);
            paramObj.addProperty("tokenUserId", tokenUserId);
            if (groupId != null)
                paramObj.addProperty("tokenUserGroupId", groupId);
            // Name and mobile come from the stored account, defaulting to empty, even when the
            // booking is for a group member.
            paramObj.addProperty("userName", preferences.getString("com.fenritec.user.data.user.username", ""));
            paramObj.addProperty("userMobile", preferences.getString("com.fenritec.user.data.user.mobile", ""));
            paramObj.addProperty("joinDate", date.split("T")[0]);

            if (showTime) {
                paramObj.addProperty("joinTime", date.split("T")[1]);
            }

            // Notes are sent only when TimeSlotsActivity returned a non-empty "Note".
            if (notes != null && !notes.isEmpty()) {
                paramObj.addProperty("notes", notes);
            }

            // The reply goes to the shared createTokenCallback below.
            ApiFactory.createDefaultService().createToken(paramObj, createTokenCallback);
        }
    }

    /**
     * Created once with the activity and reused for every immediate booking; it reads queueId,
     * tokenUserId, showTime and queueProfile when the reply arrives.
     */
    Callback<BaseVo<Token>> createTokenCallback = new Callback<BaseVo<Token>>() {
        @Override
        public void success(BaseVo<Token> baseVo, Response response) {
            handleResponse(baseVo, response);
        }

        public void handleResponse(BaseVo<Token> baseVo, Response response) {
            DialogUtils.hideProgressDialog();
            if (!baseVo.getSuccess()) {
                DialogUtils.showAlertDialog(BusinessProfileActivity.this, null, ErrorResponse.getErrorMessage(baseVo.getError(), context), context.getString(R.string.label_ok), null, null, null, true);
            } else {
                try {
                    Token token = baseVo.getStatus();
                    // The token is accepted only when it belongs to the requested queue and to the
                    // requested user; any other token is reported as one that could not be
                    // created.
                    if (token != null && token.getTokenQueueId() == queueId && token.getTokenUser() == tokenUserId) {
                        openBookingStatus(token.getTokenId());
                        FenritecApplication.getInstance().getAnalyticsTracker().trackTokenCreated(queueProfile.getBusinessName(), queueProfile.getQueueName(), queueProfile.getBusinessId(), queueProfile.getQueueId(), token.getTokenId(), showTime);
                        // tokenUserId is cleared after every outcome, success, mismatch or
                        // failure, so a late reply cannot match an older request.
                        tokenUserId = 0;
                    } else {
                        DialogUtils.showAlertDialog(BusinessProfileActivity.this, null, getString(R.string.can_not_create_token), getString(R.string.label_ok), null, null, null, true);
                        FenritecApplication.getInstance().getAnalyticsTracker().trackTokenMismatch(queueProfile.getBusinessName(), queueProfile.getQueueName(), queueProfile.getBusinessId(), queueProfile.getQueueId(), token.getTokenId(), showTime, token.getQueueId(), token.getTokenUser());
                        tokenUserId = 0;
                    }
                } catch (Exception e) {
                    // Any exception in this block is only printed and no dialog is shown.
                    e.printStackTrace();
                }
            }
        }

        public void failure(RetrofitError error) {
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(context, error);
            tokenUserId = 0;
        }
    };

    /**
     * Whatever BookingStatusActivity returns, onActivityResult finishes this screen with
     * booking_done set.
     */
    private void openBookingStatus(int tokenId) {
        Intent intent = new Intent(context, BookingStatusActivity.class);
        intent.putExtra("tokenId", tokenId);
        intent.putExtra("queueId", queueId);
        startActivityForResult(intent, BookingStatusActivity.REQUEST_CODE_ACTIVITY);
    }

    /**
     * Unlike createToken, this always sends joinTime along with the slot id and the slot status.
     */
    private void createScheduledToken(Integer tokenUserId, Integer groupId, String date, Integer slotId, Integer status) {

        if (TextUtils.isEmpty(date)) {
            return;
        }

        // This path shows its own progress dialog, which scheduleTokenCallback hides.
        DialogUtils.showProgressDialog(this, null, getString(R.string.please_wait), false);

        // The keys here are queueId and userId, where createToken uses tokenQueueId and
        // tokenUserId; notes are not sent on this path.
        JsonObject params = new JsonObject();
        params.addProperty("appType", 0);
        params.addProperty("queueId", queueId);
        params.addProperty("userId", tokenUserId);
        params.addProperty("joinDate", date.split("T")[0]);
        params.addProperty("joinTime", date.split("T")[1]);
        params.addProperty("slotId", slotId);
        params.addProperty("status", status);

        ApiFactory.createDefaultService().scheduleToken(params, scheduleTokenCallback);
    }

    /**
     * On success a forced-payment queue leads to a payment prompt handled by dialogClickListener;
     * any other queue clears scheduleToken and shows a toast.
     */
    Callback<BaseVo> scheduleTokenCallback = new Callback<BaseVo>() {
        @Override
        public void success(BaseVo baseVo, Response response) {
            handleResponse(baseVo, response);
        }

        public void handleResponse(BaseVo baseVo, Response response) {
            DialogUtils.hideProgressDialog();
            if (!baseVo.getSuccess()) {
                DialogUtils.showAlertDialog(BusinessProfileActivity.this, null, ErrorResponse.getErrorMessage(baseVo.getError(), context), context.getString(R.string.label_ok), null, null, null, true);
            } else {
                // In the forced-payment branch scheduleToken is left as it was; it is cleared only
                // on the plain scheduled path below.
                if (queueProfile.getForcePayment() == 1) {
                    if (queueProfile != null && queueProfile.getForcePayment() == 1) {
                        String acceptsOnly = getString(R.string.accepts_only_op) + "\n" + queueProfile.getQueueName();
                        DialogUtils.showAlertDialog(BusinessProfileActivity.this, acceptsOnly, getString(R.string.note_slot_valid_for), getString(R.string.label_continue), getString(R.string.label_cancel), null, dialogClickListener, false);
                    }
                } else {
                    scheduleToken = false;
                    DialogUtils.showToast(context, getString(R.string.token_scheduled_successfully));
                    FenritecApplication.getInstance().getAnalyticsTracker().trackTokenScheduled(queueProfile.getBusinessName(), queueProfile.getQueueName(), queueProfile.getBusinessId(), queueProfile.getQueueId());
                }
            }
        }

        public void failure(RetrofitError error) {
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(context, error);
        }
    };

    /**
     * Handles the payment prompt that follows a scheduled token on a forced-payment queue:
     * Continue goes to payment and Cancel releases the slot.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    openPayment();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Declining payment releases the slot that createScheduledToken reserved.
                    cancelScheduledToken(queueId);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The payment screen gets a Business built from the profile with token id 0 and payment flow
     * 1; its result comes back under REQUEST_CODE_PAYMENT_STATUS.
     */
    private void openPayment() {
        Business business = new Business();
        business.setQueueId(queueProfile.getQueueId());
        business.setQueueName(queueProfile.getQueueName());
        business.setQueueImage(queueProfile.getProfileImage());
        business.setTokenId(0);

        Intent intent = new Intent(context, PaymentChargesActivityV2.class);
        intent.putExtra("business",  new Gson().toJson(business));
        intent.putExtra("payment_flow", 1);
        startActivityForResult(intent, PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS);
    }

    /**
     * The slot is identified by queue id and the stored account's user id; the outcome is only
     * logged and the screen does not change.
     */
    private void cancelScheduledToken(int queueId) {
        JsonObject paramObj = new JsonObject();
        paramObj.addProperty("queueId", queueId);
        paramObj.addProperty("userId", preferences.getInt("com.fenritec.user.data.user.user_id", 0));

        ApiFactory.createDefaultService().cancelScheduleToken(paramObj, new Callback<BaseVo>() {
            @Override
            public void success(BaseVo baseVo, Response response) {
                handleResponse(baseVo, response);
            }

            public void handleResponse(BaseVo baseVo, Response response) {
                if (baseVo.getSuccess()) {
                    Logger.logDebug("scheduled token cancelled successfully");
                } else {
                    Logger.logDebug("scheduled token not cancelled");
                }
            }

            public void failure(RetrofitError error) {
                Logger.logDebug("scheduled token not cancelled: network failure");
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Gson writes a null profile as the text "null", which reads back as null on restore.
        outState.putString("mQueueProfile", new Gson().toJson(queueProfile));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // onRestoreInstanceState runs after onCreate has already started a new load, so the
            // saved copy fills in only until that load replaces it.
            if (queueProfile == null) {
                queueProfile = new Gson().fromJson(savedInstanceState.getString("mQueueProfile"), QueueProfile.class);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Payment results matter only for forced-payment queues; any result other than RESULT_OK
        // releases the reserved slot.
        if (requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS && queueProfile != null && queueProfile.getForcePayment() == 1) {
            if (resultCode != RESULT_OK) {
                cancelScheduledToken(queueId);
                return;
            }

            if (data != null) {
                Bundle bundle = data.getExtras();
                // A "failed" extra releases the slot, and a "success" extra with a non-zero
                // tokenId opens the booking status screen; both cases return here.
                if (bundle != null && bundle.containsKey("failed")) {
                    cancelScheduledToken(queueId);
                }

                if (bundle != null && bundle.containsKey("success")) {
                    int tokenId = bundle.getInt("tokenId", 0);
                    Logger.logDebug("tokenid: " + tokenId);

                    if (tokenId != 0) {
                        openBookingStatus(tokenId);
                    }
                }
                return;
            }
        }
        if (requestCode == TimeSlotsActivity.REQUEST_CODE) {
            // Cancelling slot selection reloads the profile and rebuilds the options menu.
            if (resultCode == RESULT_CANCELED) {
                reloadProfile();
                return;
            } else {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    // Booking goes on only when a selected date-time came back; schedule_token,
                    // Note and selected_time_slot are each reset when absent so values from an
                    // earlier pick are not reused.
                    if (bundle != null && bundle.containsKey("selected_iso_date_time")) {
                        String selectedTime = bundle.getString("selected_iso_date_time");
                        if (bundle.containsKey("schedule_token")) {
                            scheduleToken = bundle.getBoolean("schedule_token");
                        } else {
                            scheduleToken = false;
                        }

                        if (bundle.containsKey("Note")) {
                            notes = bundle.getString("Note");
                        } else {
                            notes = null;
                        }

                        if (bundle.containsKey("selected_time_slot")) {
                            selectedSlot = new Gson().fromJson(bundle.getString("selected_time_slot"), TimeSlot.class);
                        } else {
                            selectedSlot = null;
                        }

                        // From this path showTime is always true, so an immediate token carries
                        // the join time.
                        selectMemberAndBook(selectedTime, true);
                    }
                }
            }
        }

        // Any return from the booking status screen ends this one with RESULT_OK and booking_done
        // true, creating an Intent when none came back.
        if (requestCode == BookingStatusActivity.REQUEST_CODE_ACTIVITY) {
            Logger.logDebug("return from booking status activity");
            if(data == null) {
                data = new Intent();
            }
            data.putExtra("booking_done", true);
            this.setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Serves two fixed tabs: position 0 is the live feed for queueId and position 1 is the info
     * view built from queueProfile.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 produce a fragment, matching getCount.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = QueueLiveFeedFragment.newInstance(queueId, 0);
                    break;

                case 1:
                    fragment = QueueInfoFragment.newInstance(queueProfile);
                    break;
            }
            return fragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (NullPointerException nullPointerException) {
                Logger.logDebug("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab titles are literal strings and follow the same positions as getItem.
            switch (position) {
                case 0:
                    return "Live Feed";
                case 1:
                    return "Info";
                default:
                    return null;
            }
        }
    }
}

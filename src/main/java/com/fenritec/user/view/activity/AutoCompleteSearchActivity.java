/*
 * Implements a search screen that starts with a scrollable panel of recently opened businesses and
 * fixed specialist shortcuts, then swaps it for a live result list once the toolbar query reaches
 * three characters. Each query change posts the city and text to the autocomplete endpoint, and
 * autoCompleteCallback feeds the results into BusinessAdapter. Tapping a result or a history entry
 * records it in selectedBusiness and asks the server for its queues, and searchQueueCallback opens
 * either a single profile or a multi-queue screen from that answer. Result taps are appended to a
 * JSON history kept in preferences, which populateHistory reads back newest first on the next
 * launch. A shortcut tap instead returns the matching category tag id to the caller.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.PreferenceHelper;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.CategoryTag;
import com.fenritec.user.vo.SearchQueue;
import com.fenritec.user.widgets.SearchTextWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The views, toolbar, preference helper and context it uses without declaring them come from
 * BaseActivity.
 */
public class AutoCompleteSearchActivity extends BaseActivity {
    /**
     * Assigned once, when the class is initialised, from the application class's request-code
     * counter.
     */
    public static final int requestCode = FenritecApplication.nextRequestCode();

    /**
     * Stays 0 when the launching intent carries no "cityId" extra, and that value is still sent
     * with every search.
     */
    private int cityId;
    private RecyclerView recyclerView;
    private ScrollView suggestedView;
    private LinearLayout historyLayout, suggestionsLayout;
    /**
     * Shared between tap handlers and the queue callback: it is set before the queue request is
     * sent and read back by openMultiQueue when the reply arrives.
     */
    private Business selectedBusiness;

    /**
     * Must run before initLayout and setupToolbar, which rely on these references being set.
     */
    private void initViews() {
        progressBarLayout = findViewById(R.id.rel_lay_progress_bar);
        emptyViewLayout = findViewById(R.id.rel_lay_empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_results);
        suggestedView = (ScrollView) findViewById(R.id.view_suggested);
        historyLayout = (LinearLayout) findViewById(R.id.layout_history);
        suggestionsLayout = (LinearLayout) findViewById(R.id.layout_suggestions);
    }

    /**
     * Order matters here: the layout is set before the views are looked up, and cityId is read
     * before any search can be sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_auto_complete_search, false);
        initViews();

        Bundle data = getIntent().getExtras();
        if (data != null){
            if (data.containsKey("cityId")){
                cityId = data.getInt("cityId");
            }

        }

        setupToolbar();
        initLayout();
    }

    /**
     * Screen tracking runs in onResume, so it is reported again each time the screen returns to
     * the foreground, not just once at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this,"Search Screen",getClass().getSimpleName());
    }

    /**
     * The suggestion panel is shown first and the results list hidden; the text watcher swaps them
     * later.
     */
    private void initLayout() {
        suggestedView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        populateHistory();
        populateSuggestions();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Builds one row per stored business; if nothing has been saved yet, loadHistory returns null
     * and the panel stays empty.
     */
    private void populateHistory() {
        List<Business> history = loadHistory(preferenceHelper);
        if (history != null) {
            for (final Business business :  history) {
                View view = LayoutInflater.from(context).inflate(R.layout.auto_search_list_item, historyLayout, false);
                if (view != null) {
                    TextView nameView = (TextView) view.findViewById(R.id.tv_business_name);
                    nameView.setText(business.getBusinessName());
                    TextView addressView = (TextView) view.findViewById(R.id.tv_business_address);
                    addressView.setText(business.getAddress());
                    // A history tap sends the same queue request as a result tap but does not call
                    // saveToHistory, so the stored list is left unchanged.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedBusiness = business;
                            DialogUtils.showProgressDialog(AutoCompleteSearchActivity.this, null, getString(R.string.please_wait), false);
                            HashMap<String, Object> model = new HashMap<>();
                            model.put("businessApp", 0);
                            model.put("businessId", business.getBusinessId());
                            // The user id comes from preferences and falls back to 0 when none is
                            // stored.
                            model.put("userId", preferenceHelper.getInt("com.fenritec.user.data.user.user_id", 0));
                            ApiFactory.createDefaultService().searchQueue(model, searchQueueCallback);
                        }
                    });
                    historyLayout.addView(view);
                }
            }
        }
    }

    /**
     * The three labels are fixed in code, and the click handler below maps each one by exact
     * string match to a tag name.
     */
    private void populateSuggestions() {
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Child Specialist");
        suggestions.add("Eye Specialist");
        suggestions.add("Gynaecologist");

        for (final String suggestion : suggestions) {
            View view = LayoutInflater.from(context).inflate(R.layout.auto_search_suggested_item, suggestionsLayout, false);
            if (view != null) {
                TextView nameView = (TextView) view.findViewById(R.id.tv_suggestion_name);
                nameView.setText(suggestion);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Without a loaded city that has at least one category, the tap only logs
                        // a message and the screen stays open.
                        if (FenritecApplication.city != null && FenritecApplication.city.getCategories() != null
                                && FenritecApplication.city.getCategories().size() > 0) {
                            // Only the first category's tags are searched.
                            List<CategoryTag> tags = FenritecApplication.city.getCategories().get(0).getTags();
                            // Example: "Eye Specialist" scans for a tag named "Ophthalmologist",
                            // ignoring case. If several tags match, the last one wins; if none
                            // match, the intent carries no "tag" extra.
                            switch (suggestion) {
                                case "Child Specialist":
                                    for (CategoryTag tag : tags) {
                                        if (tag.getTagName().equalsIgnoreCase("Pediatrician")) {
                                            // The tag id goes back as a string under the "tag"
                                            // key.
                                            intent.putExtra("tag", tag.getTagId().toString());
                                        }
                                    }
                                    break;
                                case "Eye Specialist":
                                    for (CategoryTag tag : tags) {
                                        if (tag.getTagName().equalsIgnoreCase("Ophthalmologist")) {
                                            intent.putExtra("tag", tag.getTagId().toString());
                                        }
                                    }
                                    break;
                                case "Gynaecologist":
                                    for (CategoryTag tag : tags) {
                                        if (tag.getTagName().equalsIgnoreCase("Gynecologist")) {
                                            intent.putExtra("tag", tag.getTagId().toString());
                                        }
                                    }
                                    break;
                            }
                            // RESULT_OK is returned even when no tag was found, so the caller has
                            // to check whether the extra is present.
                            AutoCompleteSearchActivity.this.setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        else {
                            Logger.logDebug("tags not found");
                        }

                    }
                });
                suggestionsLayout.addView(view);
            }
        }
    }

    private void setupToolbar() {
        // Zero insets let the custom search box span the full toolbar width.
        toolbar.setContentInsetsRelative(0, 0);

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The box is inflated without a parent, so it gets its size from layoutParams when it is
        // added to the toolbar.
        View searchBox = getLayoutInflater().inflate(R.layout.auto_search_edit_box, null);
        final EditText editText = (EditText) searchBox.findViewById(R.id.edit_text_search);
        ImageView backIcon = (ImageView) searchBox.findViewById(R.id.img_back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Example: typing "ey" keeps the suggestion panel visible, while "eye" sends a search and
        // shows the list.
        editText.addTextChangedListener(SearchTextWatcher.create(new SearchTextWatcher.Listener() {
            @Override
            public void onTextChanged(String searchQuery) {
                // Queries shorter than three characters never reach the server; they bring the
                // suggestions back, and clear the results once an adapter exists.
                if (searchQuery == null || searchQuery.length() < 3) {
                    BusinessAdapter adapter = (BusinessAdapter) recyclerView.getAdapter();
                    hideErrorView(emptyViewLayout);
                    if (adapter != null) {
                        adapter.clearItems();
                    }
                    suggestedView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    searchBusinesses(searchQuery);
                    suggestedView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Submitting the query does nothing extra; searches fire only on text changes.
            @Override
            public void onTextSubmitted(String searchQuery) {

            }

            // Clearing the field restores the suggestion panel, like a query under three
            // characters, but hides the empty view only when an adapter already exists.
            @Override
            public void onTextCleared() {
                BusinessAdapter adapter = (BusinessAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    hideErrorView(emptyViewLayout);
                    adapter.clearItems();
                }
                suggestedView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }));

        toolbar.addView(searchBox, layoutParams);
    }

    /**
     * No progress dialog is shown; each change of three or more characters sends its own request,
     * handled by autoCompleteCallback.
     */
    private void searchBusinesses(String searchQuery) {
        HashMap<String , Object> model = new HashMap<>();
        model.put("searchText",searchQuery);
        model.put("cityId",cityId);

        ApiFactory.createDefaultService().getAutoCompleteSearch(model,autoCompleteCallback);
    }

    /**
     * A null or empty list shows the "nothing found" view, and the keyboard is hidden only when
     * there is something to show.
     */
    private void showResults(ArrayList<Business> businesses) {
        if (businesses == null || businesses.size() == 0) {
            showEmptyView(emptyViewLayout, getString(R.string.nothing_found),
                    getString(R.string.pls_check_spelling), R.drawable.ic_error_not_found, null);
        } else {
            hideKeyboard();
            hideErrorView(emptyViewLayout);
            BusinessAdapter adapter = (BusinessAdapter) recyclerView.getAdapter();
            // The adapter is created on the first non-empty response and reused afterwards.
            if (adapter == null) {
                adapter = new BusinessAdapter(businesses);
                recyclerView.setAdapter(adapter);
            } else {
                // clearItems empties the list the adapter is holding before setItems swaps in the
                // new response list.
                adapter.clearItems();
                adapter.setItems(businesses);
            }
        }
    }

    /**
     * Passes only the queue id at selectedIndex; the caller uses index 0 when the response has
     * exactly one queue.
     */
    public void openBusinessProfile(SearchQueue searchQueue, int selectedIndex)
    {

        Intent intent = new Intent(context, BusinessProfileActivity.class);
        // This screen finishes after launching the profile, so going back skips the search screen.
        intent.putExtra("queueId", searchQueue.getBusinessQueues().get(selectedIndex).getQueueId());

        startActivity(intent);
        finish();
    }

    /**
     * Called when the response holds more than one queue.
     */
    private void openMultiQueue(SearchQueue searchQueue , int selectedIndex)
    {
        if (searchQueue == null || searchQueue.getBusinessQueues() == null ||
                searchQueue.getBusinessQueues().size() == 0) {

        } else {
            Intent intent = new Intent(context, MultiQueueActivity.class);

            Gson gson = new Gson();

            // Both objects are passed as JSON strings, so the receiving screen has to parse them
            // with Gson.
            intent.putExtra("business",gson.toJson(this.selectedBusiness));
            intent.putExtra("SearchQueue", new Gson().toJson(searchQueue));
            startActivity(intent);
            finish();
        }



    }

    // Stores the business in the search history, keeping at most three entries.
    private void saveToHistory(PreferenceHelper preferenceHelper, Business business) {
        // History is stored as one JSON array string in preferences, oldest entry first.
        String businessHistoryString = preferenceHelper.getString("com.fenritec.user.data.search_history", null);

        List<Business> businesses = new ArrayList<>();
        // If the stored JSON cannot be parsed, the entries read before the error are kept and the
        // method continues with them.
        if (!TextUtils.isEmpty(businessHistoryString)) {
            try {
                JSONArray businessJsonArray = new JSONArray(businessHistoryString);
                for (int i = 0; i < businessJsonArray.length(); i++) {
                    businesses.add(new Gson().fromJson(businessJsonArray.get(i).toString(), Business.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Trimming happens before the duplicate check. Example: with [A, B, C] stored, saving D
        // drops A and stores [B, C, D].
        if (businesses.size() >= 3) {
            businesses.remove(0);
        }

        // Ids are compared as int values; a business already in the list ends the method without
        // writing, so its position stays the same.
        for(Business historyBusiness : businesses) {
            if (historyBusiness.getBusinessId().intValue() == business.getBusinessId().intValue()) {
                return;
            }
        }

        // The new business goes at the end of the list, which is the newest position.
        businesses.add(business);

        preferenceHelper.putString("com.fenritec.user.data.search_history", new Gson().toJson(businesses));
    }

    /**
     * Returns null when no history string is stored, and otherwise a list ordered newest first.
     */
    private List<Business> loadHistory(PreferenceHelper preferenceHelper){

        List<Business> businesses = null;
        // The default here is an empty string, which TextUtils.isEmpty treats the same as a
        // missing value.
        String businessHistoryString = preferenceHelper.getString("com.fenritec.user.data.search_history", "");
        if (!TextUtils.isEmpty(businessHistoryString)) {
            businesses = new ArrayList<>();
            try {
                JSONArray businessJsonArray = new JSONArray(businessHistoryString);
                for (int i = 0; i < businessJsonArray.length(); i++) {
                    businesses.add(new Gson().fromJson(businessJsonArray.get(i).toString(), Business.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (businesses != null) {
            // Reversing the stored order puts the latest entry at the top. Example: stored [B, C,
            // D] is shown as D, C, B.
            Collections.reverse(businesses);
        }
        return businesses;
    }

    /**
     * Holds the list from the latest non-empty search response; rows use the same layout as the
     * history entries.
     */
    private class BusinessAdapter extends RecyclerView.Adapter {
        private List<Business> businesses;

        public BusinessAdapter(List<Business> businesses) {
            this.businesses = businesses;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BusinessViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_search_list_item, parent, false);
            return new BusinessViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BusinessViewHolder) holder, position);
        }

        public void bindHolder(BusinessViewHolder holder, int position) {
            Business businessItem = businesses.get(position);
            holder.nameView.setText(businessItem.getBusinessName());
            holder.addressView.setText(businessItem.getAddress());
            // The row position is stored as the view tag so the shared click listener can find the
            // tapped business.
            holder.rootView.setTag(position);
            holder.rootView.setOnClickListener(itemClickListener);
        }

        /**
         * The list is replaced by reference, not copied.
         */
        public void setItems(ArrayList<Business> businesses) {
            this.businesses = businesses;
            notifyDataSetChanged();
        }

        /**
         * One listener instance is shared by every row, and it reads the index back from the tag
         * set in bindHolder.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The tag is an Integer boxed from the bound position, so it is turned into a
                 // string and parsed back to an int.
                 int index = Integer.parseInt(v.getTag().toString());
                selectedBusiness = businesses.get(index);
                DialogUtils.showProgressDialog(AutoCompleteSearchActivity.this, null, getString(R.string.please_wait), false);
                HashMap<String,Object> model = new HashMap<>();
                model.put("businessApp",0);
                model.put("businessId",selectedBusiness.getBusinessId());
                model.put("userId",preferenceHelper.getInt("com.fenritec.user.data.user.user_id", 0));
                ApiFactory.createDefaultService().searchQueue(model, searchQueueCallback);

                // The history is saved as soon as the queue request is sent, without waiting for
                // the reply.
                saveToHistory(preferenceHelper, selectedBusiness);


            }
        };

        /**
         * Empties the held list in place; getItemCount then reports 0 until setItems supplies a
         * new list.
         */
        void clearItems() {
            businesses.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return businesses.size();
        }

        /**
         * Caches the row's views once so binding does not repeat the lookups; dividerView is
         * looked up but never used in binding.
         */
        class BusinessViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, addressView;
            View rootView, dividerView;

            BusinessViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                nameView = (TextView) rootView.findViewById(R.id.tv_business_name);
                addressView = (TextView) rootView.findViewById(R.id.tv_business_address);
                dividerView = rootView.findViewById(R.id.view_divider);
            }
        }
    }

    /**
     * Server-side failures, flagged by getSuccess being false, open an error dialog, while
     * transport errors go to ErrorHelper; the business list comes from getStatus.
     */
    private retrofit.Callback<BaseVo<ArrayList<Business>>> autoCompleteCallback = new retrofit.Callback<BaseVo<ArrayList<Business>>>() {
        @Override
        public void success(BaseVo<ArrayList<Business>> vo, Response response) {
            handleResponse(vo, response);
        }

        @Override
        public void failure(RetrofitError error) {
            ErrorHelper.handleError(context, error);
        }
        public void handleResponse(BaseVo<ArrayList<Business>> vo,Response response)
        {
            if(!vo.getSuccess())
            {
                String errorString = ErrorResponse.getErrorMessage(vo.getError(), context);
                showErrorDialog(errorString, null, 0, null);
            }
            else
            {
                showResults(vo.getStatus());
            }
        }
    };

    /**
     * Handles the reply to a tap on a result or history entry, and is always paired with the
     * progress dialog shown by that tap.
     */
    retrofit.Callback<BaseVo<SearchQueue>> searchQueueCallback = new retrofit.Callback<BaseVo<SearchQueue>>() {
        @Override
        public void success(BaseVo<SearchQueue> vo, Response response) {
            handleResponse(vo, response);
        }

        @Override
        public void failure(RetrofitError error) {
            // The dialog is dismissed on both paths, so it cannot stay open after the request
            // ends.
            DialogUtils.hideProgressDialog();
            ErrorHelper.handleError(context, error);
        }
        public void handleResponse(BaseVo<SearchQueue> vo, Response response)
        {
            DialogUtils.hideProgressDialog();
            if(!vo.getSuccess())
            {
                DialogUtils.showAlertDialog(context,null , ErrorResponse.getErrorMessage(vo.getError(),context), context.getString(R.string.label_ok), null, null, null, true);

                return;
            }

            // A null status or an empty queue list only dismisses the dialog and keeps the user on
            // this screen.
            if(vo.getStatus()!=null && vo.getStatus().getBusinessQueues()!= null && vo.getStatus().getBusinessQueues().size()>0)
            {
                // Exactly one queue opens its profile directly; two or more open the multi-queue
                // screen.
                if(vo.getStatus().getBusinessQueues().size()==1)
                {
                    openBusinessProfile(vo.getStatus(),0);
                }
                else
                {
                    // The -1 index is not used by openMultiQueue, which passes the whole
                    // SearchQueue on instead.
                    openMultiQueue(vo.getStatus(), -1);
                }
            }
        }
    };
}

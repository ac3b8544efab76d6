/*
 * Builds a filter screen from the incoming "filters" JSON and the tags of the current city's
 * categories held in FenritecApplication.city. The filters must be read before loadTags runs,
 * because loadTags checks the row of the tag chosen earlier. Apply writes the checkbox and the
 * checked row into that same Filters object and returns it as JSON with RESULT_OK. Clear returns a
 * fresh Filters instead.
 */
package com.fenritec.user.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.util.Logger;
import com.fenritec.user.vo.Category;
import com.fenritec.user.vo.CategoryTag;
import com.fenritec.user.vo.Filters;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user ask for clinics that take online payment and pick one tag of the current city's
 * categories. The filters come in and go back as Gson JSON under "filters"; HomeFragment starts
 * this screen with request code 1560.
 */
public class FiltersActivityV2 extends BaseActivity {

    private ListView tagListView;
    private Button applyButton, clearButton;
    private CheckBox onlinePaymentCheck;
    /**
     * Kept in step with the adapter rows: row i shows tags.get(i), which is how apply turns a
     * checked position back into a tag id.
     */
    private List<CategoryTag> tags = new ArrayList<>();
    /**
     * Never null once onCreate has run. Apply changes this same object, so fields the screen does
     * not edit keep their incoming values.
     */
    private Filters filters;

    /**
     * Must run before any view is used. emptyViewLayout is the inherited field that showEmptyView
     * draws into.
     */
    private void initViews() {
        emptyViewLayout = findViewById(R.id.rel_lay_empty_view);
        tagListView = (ListView) findViewById(R.id.list_view_tags);
        applyButton = (Button) findViewById(R.id.btn_apply_filters);
        clearButton = (Button) findViewById(R.id.btn_clear_filters);
        onlinePaymentCheck = (CheckBox) findViewById(R.id.checkbox_online_payment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_filters_v2, true);
        setTitle("Filters");
        initViews();

        // The current filters are the starting point; fields this screen does not show are sent
        // back as they came.
        Bundle data = getIntent().getExtras();
        if (data != null && data.containsKey("filters")) {
            filters = new Gson().fromJson(data.getString("filters"), Filters.class);
        }
        // Covers both a missing extra and JSON that Gson parses to null, so the lines after it can
        // call filters without a null check.
        if (filters == null) {
            filters = new Filters();
        }
        onlinePaymentCheck.setChecked(filters.isOnlinePaymentSelected());

        // Runs after filters is set, since it reads the selected tag id to check the matching row.
        loadTags();
        setupButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(this, "Filters Screen", getClass().getSimpleName());
    }

    /**
     * Tags of every category of the selected city, each tag id listed once.
     */
    private void loadTags() {
        if (FenritecApplication.city != null && FenritecApplication.city.getCategories() != null) {
            for (Category category : FenritecApplication.city.getCategories()) {
                if (category.getTags() == null) {
                    continue;
                }
                for (CategoryTag tag : category.getTags()) {
                    boolean listed = false;
                    for (CategoryTag listedTag : tags) {
                        // Compares by int value, not by Integer reference. If two categories both
                        // carry tag id 7, only the first one seen is kept, with that category's
                        // tag name.
                        if (listedTag.getTagId().intValue() == tag.getTagId().intValue()) {
                            listed = true;
                            break;
                        }
                    }
                    if (!listed) {
                        tags.add(tag);
                    }
                }
            }
        }

        // Reached when there is no city, no categories or no tags. The buttons stay active. Apply
        // then finds INVALID_POSITION and clears the selected tag.
        if (tags.size() == 0) {
            Logger.logDebug("tags not found");
            tagListView.setVisibility(View.GONE);
            showEmptyView(getString(R.string.nothing_found), null, R.drawable.ic_error_not_found, null);
            return;
        }

        // The names are built in tags order, so the adapter positions match the tags indices.
        List<String> tagNames = new ArrayList<>();
        for (CategoryTag tag : tags) {
            tagNames.add(tag.getTagName());
        }
        tagListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tagListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, tagNames));

        // If the saved tag id is not among this city's tags, no row is checked and a later apply
        // sets the tag to null.
        if (filters.getSelectedTagId() != null) {
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i).getTagId().intValue() == filters.getSelectedTagId().intValue()) {
                    tagListView.setItemChecked(i, true);
                }
            }
        }
    }

    private void setupButtons() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.setOnlinePaymentSelected(onlinePaymentCheck.isChecked());
                int position = tagListView.getCheckedItemPosition();
                // Guards both the no-selection case and a position past the tags list before
                // indexing it.
                if (position != ListView.INVALID_POSITION && position < tags.size()) {
                    filters.setSelectedTagId(tags.get(position).getTagId());
                } else {
                    filters.setSelectedTagId(null);
                }
                returnFilters(filters);
            }
        });

        // Clearing sends back empty filters, which HomeFragment counts as none.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFilters(new Filters());
            }
        });
    }

    /**
     * Uses the same "filters" key that onCreate reads, so the caller can parse the result the same
     * way it built the request.
     */
    private void returnFilters(Filters result) {
        Intent data = new Intent();
        data.putExtra("filters", new Gson().toJson(result));
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

// Stand-in for the Freshchat SDK's FAQ screen options (not reachable here).
package com.freshchat.consumer.sdk;

import java.util.List;

/**
 * Holds FAQ screen settings through chained setters that each return this same object; the grid
 * and contact-us options start true.
 */
public class FaqOptions {

    private boolean showFaqCategoriesAsGrid = true;
    private List<String> tags;
    private String filteredViewTitle;
    private FilterType filterType;
    private boolean showContactUsOnAppBar = true;
    private boolean showContactUsOnFaqScreens = true;
    private boolean showContactUsOnFaqNotHelpful = true;

    public FaqOptions() {
    }

    public FaqOptions showFaqCategoriesAsGrid(boolean asGrid) {
        showFaqCategoriesAsGrid = asGrid;
        return this;
    }

    public FaqOptions filterByTags(List<String> tags, String title, FilterType type) {
        this.tags = tags;
        this.filteredViewTitle = title;
        this.filterType = type;
        return this;
    }

    public FaqOptions showContactUsOnAppBar(boolean show) {
        showContactUsOnAppBar = show;
        return this;
    }

    public FaqOptions showContactUsOnFaqScreens(boolean show) {
        showContactUsOnFaqScreens = show;
        return this;
    }

    public FaqOptions showContactUsOnFaqNotHelpful(boolean show) {
        showContactUsOnFaqNotHelpful = show;
        return this;
    }

    public enum FilterType {
        ARTICLE
    }
}

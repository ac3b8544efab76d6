package com.fenritec.user.widgets;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands the typed text to the listener once typing pauses for SEARCH_DELAY_MS. Each change
 * cancels the pending call, so only the last text is passed on. Clearing the text calls
 * onTextCleared at once instead.
 */
public class SearchTextWatcher implements TextWatcher {

    private static final long SEARCH_DELAY_MS = 300;

    private Listener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;

    public interface Listener {
        void onTextChanged(String searchQuery);

        // Not called by this watcher; a TextWatcher has no submit event.
        void onTextSubmitted(String searchQuery);

        void onTextCleared();
    }

    public static SearchTextWatcher create(Listener listener) {
        return new SearchTextWatcher(listener);
    }

    private SearchTextWatcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        final String query = s.toString();
        if (query.length() == 0) {
            listener.onTextCleared();
            return;
        }
        pendingSearch = new Runnable() {
            @Override
            public void run() {
                listener.onTextChanged(query);
            }
        };
        handler.postDelayed(pendingSearch, SEARCH_DELAY_MS);
    }
}

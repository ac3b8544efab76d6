/*
 * Lists the user's past bookings by reusing the list machinery of LiveTokensFragment, with a login
 * prompt in place of the list when OTP verification is missing. Each onResume records an analytics
 * screen view, reveals the list if the user is now verified and calls reloadTokens, which resets
 * paging and calls loadUserTokens. That posts the user's mobile number to the history endpoint,
 * and historyCallback either marks each returned Token as history and hands the tokens to
 * addTokens, or clears the list and shows an empty or error view.
 */
package com.fenritec.user.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Token;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryFragment extends LiveTokensFragment {
    LinearLayout notLoggedInLayout;

    public HistoryFragment() {
    }

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        FenritecApplication.getInstance().getAnalyticsTracker().trackScreen(getActivity(), "History Bookings Screen", getActivity().getClass().getSimpleName());

        // Only shows views; it never hides them, so a user still unverified keeps the state set in
        // onViewCreated.
        if (UserStore.isOtpVerified(session)) {
            notLoggedInLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Runs on every resume, so returning from the login screen or any other screen fetches the
        // history again.
        reloadTokens();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notLoggedInLayout = (LinearLayout) view.findViewById(R.id.layout_not_logged_in);
        // Checked only once, at view creation; the block in onResume() undoes it after login.
        if (!UserStore.isOtpVerified(session)) {
            Logger.logDebug("User not logged in");
            recyclerView.setVisibility(View.GONE);
            notLoggedInLayout.setVisibility(View.VISIBLE);

            ImageView imgErrorIcon = (ImageView) view.findViewById(R.id.img_error_icon);
            TextView tvErrorTitle = (TextView) view.findViewById(R.id.tv_error_title);
            TextView tvErrorMsg = (TextView) view.findViewById(R.id.tv_error_message);
            tvErrorMsg.setText(R.string.login_msg_history_tokens);
            Button btnLogin = (Button) view.findViewById(R.id.btn_log_in);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, LoginActivityV2.class);
                    intent.putExtra("show_skip", false);
                    HistoryFragment.this.startActivity(intent);
                    FenritecApplication.getInstance().getAnalyticsTracker().trackLoginClicked("History Tokens");
                }
            });
        }
    }

    /**
     * The request carries only the user's mobile number; the page argument is not sent. The
     * loading flag is set after the call is enqueued.
     */
    @Override
    protected void loadUserTokens(int page) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", UserStore.getUser(session).getUserMobile());
        ApiFactory.createDefaultService().getUserHistory(map, historyCallback);
        loading = true;
    }

    /**
     * Stored in a field so that a single callback instance serves every reload.
     */
    Callback<BaseVo<ArrayList<Token>>> historyCallback = new Callback<BaseVo<ArrayList<Token>>>() {

        @Override
        public void success(BaseVo<ArrayList<Token>> historyResponse, Response response) {

            // A response arriving once isAdded() is false is dropped without touching any view.
            if (!isAdded()) {
                return;
            }

            ArrayList<Object> combined = new ArrayList<>();

            // An unsuccessful response, a null list and an empty list all end up in the same "no
            // tokens" view, not in the error view.
            if (historyResponse.getSuccess() && historyResponse.getStatus() != null) {
                if (historyResponse.getStatus() != null && historyResponse.getStatus().size() > 0) {
                    for (Token token : historyResponse.getStatus()) {
                        // Each token is flagged as history before it is passed to addTokens.
                        token.isHistory = true;
                    }
                    combined.addAll(historyResponse.getStatus());
                }
            }

            if (combined.size() > 0) {
                addTokens(combined);
            } else {
                recyclerView.setLoadingMore(false);
                recyclerView.hideMoreProgress();
                recyclerView.hideProgress();
                recyclerView.clear();
                // Passing null as the last argument means no retry action is offered.
                showEmptyView(recyclerView.getEmptyView(), getString(R.string.no_tokens), getString(R.string.you_have_not_generated_history), R.drawable.ic_error_not_found, null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isAdded()) {
                return;
            }
            recyclerView.setLoadingMore(false);
            recyclerView.hideMoreProgress();
            recyclerView.hideProgress();
            recyclerView.clear();
            // Network or conversion failures show the generic error view, again with no retry
            // listener.
            showEmptyView(recyclerView.getEmptyView(), getString(R.string.oh_snap), getString(R.string.something_went_wrong), R.drawable.ic_error_ohh_snap, null);
        }
    };

    /**
     * Clears any empty view and resets the loading flag and page before fetching, so a reload
     * starts from page 1 even after an earlier failure.
     */
    private void reloadTokens() {
        hideEmptyState();
        loading = false;
        currentPage = 1;
        loadUserTokens(currentPage);
    }
}

/*
 * Shows the signed-in user's live and upcoming tokens, and lets the user open a token's status or
 * pay for it. When the view is created, a user who is not OTP-verified gets a login prompt;
 * otherwise the token list is fetched, and every resume, refresh, pull-to-refresh and successful
 * return from the status or payment screens reloads it from page 1. userTokensCallback puts live
 * tokens first, then upcoming ones, and hands the list to addTokens, which builds or extends the
 * TokenListAdapter. The page counter, loading flag, prefs and recycler view are inherited and
 * shared by all of these paths.
 */
package com.fenritec.user.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenritec.user.R;
import com.fenritec.user.FenritecApplication;
import com.fenritec.user.api.ApiFactory;
import com.fenritec.user.api.ErrorResponse;
import com.fenritec.user.util.DialogUtils;
import com.fenritec.user.util.ErrorHelper;
import com.fenritec.user.util.Logger;
import com.fenritec.user.util.UserStore;
import com.fenritec.user.view.activity.BookingStatusActivity;
import com.fenritec.user.view.activity.LoginActivityV2;
import com.fenritec.user.view.activity.MainActivity;
import com.fenritec.user.view.activity.PaymentChargesActivityV2;
import com.fenritec.user.view.adapter.TokenListAdapter;
import com.fenritec.user.vo.BaseVo;
import com.fenritec.user.vo.Business;
import com.fenritec.user.vo.Token;
import com.fenritec.user.vo.TokenList;
import com.fenritec.user.vo.TokenLive;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the user's live and upcoming tokens.
 */
public class LiveTokensFragment extends SwipeListFragment implements SearchView.OnQueryTextListener, TokenListAdapter.TokenActionListener {

  /**
   * Grows with each batch passed to addTokens. reloadTokens and onViewCreated clear it before
   * fetching again. It stays null until the first non-empty load.
   */
  private ArrayList<Object> tokens;
  /**
   * Login prompt container. This file only hides it in onResume once the user is verified; it is
   * never shown again here.
   */
  private LinearLayout notLoggedInLayout;

  @Override
  protected RecyclerView.LayoutManager createLayoutManager() {
    return createLinearLayoutManager();
  }

  public static LiveTokensFragment newInstance() {
    LiveTokensFragment fragment = new LiveTokensFragment();
    // The arguments bundle is empty, so the fragment reads no parameters.
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Turns on the options menu, which carries the search and refresh actions.
    setHasOptionsMenu(true);
    return super.onCreateView(inflater, container, savedInstanceState);
  }


  @Override public void onResume() {
    super.onResume();

    FenritecApplication.getInstance().getAnalyticsTracker().trackScreenView(getActivity(), "Live Bookings Screen",
        getActivity().getClass().getSimpleName());

    // Lets a user who verified on the login screen opened from the prompt see the list on return,
    // without recreating the view.
    if (UserStore.isOtpVerified(prefs)) {
      notLoggedInLayout.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }

    // Runs whether or not the user is verified, so a fetch for the stored user id is always issued
    // on resume.
    reloadTokens();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    notLoggedInLayout = (LinearLayout) view.findViewById(R.id.layout_not_logged_in);
    // For a user who is not verified, the list is replaced by the login prompt and the early
    // return skips the token request and the analytics event below.
    if (!UserStore.isOtpVerified(prefs)) {
      Logger.logDebug("User not logged in");

      recyclerView.setVisibility(View.GONE);
      notLoggedInLayout.setVisibility(View.VISIBLE);

      TextView textView = (TextView) view.findViewById(R.id.tv_error_message);
      textView.setText(R.string.login_msg_live_tokens);

      Button btnLogin = (Button) view.findViewById(R.id.btn_log_in);
      btnLogin.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent intent = new Intent(context, LoginActivityV2.class);
          intent.putExtra("show_skip", false);
          startActivity(intent);

          FenritecApplication.getInstance().getAnalyticsTracker().trackLoginClick("Live Tokens");
        }
      });
      return;
    }

    // Drops tokens left from an earlier view so that the fresh load does not show stale rows.
    if (tokens != null) {
      tokens.clear();
    }
    recyclerView.showProgress();
    loadUserTokens(currentPage);
    FenritecApplication.getInstance().getAnalyticsTracker().trackLiveTokensViewed();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_main, menu);
    MenuItem item = menu.findItem(R.id.action_search);

    SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
    searchView.setOnQueryTextListener(this);
    // Closing the search restores the unfiltered items. Returning false keeps SearchView's own
    // close handling.
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override public boolean onClose() {
        TokenListAdapter adapter = (TokenListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.resetItems();
        }
        return false;
      }
    });
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_refresh:
        // Refresh shows the full progress view before reloading, then still falls through to the
        // superclass handler.
        recyclerView.showProgress();
        reloadTokens();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Row taps reach onItemClick(int) through TokenActionListener instead, so this override is left
   * empty.
   */
  @Override
  protected void onItemClick(View v, int position) {
  }

  @Override
  protected boolean isSwipeEnabled() {
    return false;
  }

  @Override
  protected boolean isPaginationEnabled() {
    //Disable loading more functionality
    return false;
  }

  /**
   * The page argument is not sent. The request only carries the user id from prefs, which is 0
   * when none is stored. loading goes true after the request is issued and is reset only by
   * reloadTokens.
   */
  protected void loadUserTokens(int page) {
    HashMap<String, Object> options = new HashMap<>();
    options.put("userId", prefs.getInt("com.fenritec.user.data.user.user_id", 0));

    ApiFactory.createDefaultService().getUserTokens(options, userTokensCallback);
    loading = true;
  }

  Callback<BaseVo<TokenList>> userTokensCallback = new Callback<BaseVo<TokenList>>() {
    @Override public void success(BaseVo<TokenList> baseVo, Response response) {
      // The fragment may have been detached while the request was in flight, and getString or
      // getActivity would then fail.
      if (!isAdded()) {
        return;
      }

      // Live tokens, each flagged isLive, followed by upcoming tokens in server order.
      ArrayList<Object> loadedTokens = new ArrayList<Object>();
      // A response with success false or no status leaves the list empty and falls through to the
      // no-tokens state.
      if (baseVo.getSuccess() && baseVo.getStatus() != null) {

        if (baseVo.getStatus().getLiveTokens() != null) {
          // The badge counts live tokens only. For example, 2 live and 3 upcoming give badge 2 and
          // a list of 5 whose first two are flagged isLive.
          if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateLiveBadge(baseVo.getStatus().getLiveTokens().size());
          }

          if (baseVo.getStatus().getLiveTokens().size() > 0) {
            for (Token token : baseVo.getStatus().getLiveTokens()) {
              token.isLive = true;
              loadedTokens.add(token);
            }
          }
        }

        if (baseVo.getStatus().getUpcomingTokens() != null) {
          if (baseVo.getStatus().getUpcomingTokens().size() > 0) {
            loadedTokens.addAll(baseVo.getStatus().getUpcomingTokens());
          }
        }
      }

      // An empty result also resets the badge to 0, clears the recycler and shows the no-tokens
      // message in its empty view.
      if (loadedTokens.size() > 0) {
        addTokens(loadedTokens);
      } else {
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).updateLiveBadge(0);
        }

        recyclerView.setLoadingMore(false);
        recyclerView.hideMoreProgress();
        recyclerView.hideProgress();
        recyclerView.clear();

        showEmptyState(recyclerView.getEmptyView(), getString(R.string.no_tokens),
            getString(R.string.you_have_not_generated), R.drawable.ic_error_not_found, null);
      }
    }

    @Override public void failure(RetrofitError error) {
      if (!isAdded()) {
        return;
      }

      recyclerView.setLoadingMore(false);
      recyclerView.hideMoreProgress();
      recyclerView.hideProgress();

      // If rows are already shown, the failure only stops the spinners and keeps the old list
      // visible.
      if (recyclerView.getAdapter() != null) {
        if (recyclerView.getAdapter().getItemCount() > 0) {
          return;
        }
      }

      recyclerView.clear();

      ArrayList<Object> messages = ErrorHelper.buildErrorMessages(getActivity(), error);
      // The helper's list is used as title, message and drawable id, and is shown only when it has
      // exactly three entries.
      if (messages != null && messages.size() == 3) {
        // status stays 0 when there is no HTTP response, so only a real 404 swaps in the no-tokens
        // texts and icon.
        int status = 0;
        if (error != null) {
          if (error.getResponse() != null) {
            status = error.getResponse().getStatus();
          }
        }

        if (status == 404) {
          messages.set(0, getString(R.string.no_tokens));
          messages.set(1, getString(R.string.you_have_not_generated));
          messages.set(2, R.drawable.ic_error_not_found);
        }

        // The list holds Objects, so the icon id goes through toString and parseInt.
        showEmptyState(recyclerView.getEmptyView(), messages.get(0).toString(),
            messages.get(1).toString(), Integer.parseInt(messages.get(2).toString()), null);
      }
    }
  };

  /**
   * Unlike the callback's empty states, this one passes no explicit empty view.
   */
  private void showNoTokensState() {
    if (isAdded()) {
      showEmptyState(getString(R.string.no_tokens), getString(R.string.you_have_not_generated),
          R.drawable.ic_error_not_found, null);
    }
  }

  /**
   * The parameter shadows the field: the adapter below is built from this batch alone, while the
   * field keeps the running total.
   */
  protected void addTokens(ArrayList<Object> tokens) {
    if (!isAdded()) {
      return;
    }

    if (this.tokens == null) {
      this.tokens = new ArrayList<>();
    }
    this.tokens.addAll(tokens);

    // Page 1, which reloadTokens always sets, replaces the adapter. Later pages append item by
    // item to the existing one.
    if (recyclerView.getAdapter() == null || currentPage == 1) {
      TokenListAdapter adapter =
          new TokenListAdapter(getActivity(), tokens, isPaginationEnabled(), this);
      adapter.setMode(com.malinskiy.superrecyclerview.swipe.SwipeItemManagerInterface.Mode.Single);
      recyclerView.setAdapter(adapter);
    } else {
      for (Object item : tokens) {
        ((TokenListAdapter) recyclerView.getAdapter()).addItem(item);
      }
    }

    recyclerView.setLoadingMore(false);
    recyclerView.hideProgress();
    recyclerView.hideMoreProgress();

    // If an adapter ends up with no rows, the no-tokens state is shown instead of a blank list.
    if (recyclerView.getAdapter() != null) {
      if (recyclerView.getAdapter().getItemCount() == 0) {
        showNoTokensState();
      }
    }
  }

  /**
   * Hides any empty state and clears loading so the new request starts from page 1. It does not
   * show progress, so callers that want a spinner call showProgress first.
   */
  private void reloadTokens() {
    if (tokens != null) {
      tokens.clear();
    }
    hideEmptyState();

    loading = false;
    currentPage = 1;
    loadUserTokens(currentPage);
  }

  @Override public void onRefresh() {
    super.onRefresh();
    reloadTokens();
  }

  @Override public void onMoreAsked(int overallItemsCount, int itemsPerPage, int pageNumber) {
    // A fetch is requested only when loading is false. Otherwise the more-progress and
    // main-progress indicators are just turned off.
    if (!loading) {
      super.onMoreAsked(overallItemsCount, itemsPerPage, pageNumber);
      recyclerView.setLoadingMore(true);
      recyclerView.hideProgress();

      recyclerView.showMoreProgress();
      currentPage += 1;
      loadUserTokens(currentPage);
    } else {
      recyclerView.setLoadingMore(false);
      recyclerView.hideProgress();
      recyclerView.hideMoreProgress();
    }
  }

  protected LinearLayoutManager createLinearLayoutManager() {
    return new LinearLayoutManager(getActivity());
  }

  @Override public void onItemClick(int position) {
    // position indexes the adapter's current items, which may be filtered by search, and each item
    // is cast to Token.
    TokenListAdapter adapter = (TokenListAdapter) recyclerView.getAdapter();
    final Token token = (Token) adapter.getItem(position);
    if (isAdded()) {
      Intent intent = new Intent(context, BookingStatusActivity.class);
      intent.putExtra("tokenId", token.getTokenId());
      intent.putExtra("queueId", token.getQueueId());
      intent.putExtra("isHistoryToken", token.isHistory);
      intent.putExtra("historyTokenStatusType", token.getStatusType());
      // When this screen returns RESULT_OK, onActivityResult reloads the list.
      startActivityForResult(intent, BookingStatusActivity.REQUEST_CODE_ACTIVITY);
    }
  }

  @Override public void onPayClick(Token token) {
    // The blocking dialog stays up until tokenDetailCallback hides it on success or failure.
    DialogUtils.showProgressDialog(context, null, getString(R.string.please_wait), false);

    final HashMap<String, Object> options = new HashMap<>();
    options.put("tokenId", token.getTokenId());
    options.put("queueId", token.getQueueId());

    // History tokens use the details endpoint and others the live-status endpoint. Both deliver
    // into the same callback.
    if (token.isHistory) {
      ApiFactory.createDefaultService().getTokenDetails(options, tokenDetailCallback);
    } else {
      ApiFactory.createDefaultService().getTokenStatusLive(options, tokenDetailCallback);
    }
  }

  Callback<BaseVo<TokenLive>> tokenDetailCallback = new Callback<BaseVo<TokenLive>>() {
    @Override public void success(BaseVo<TokenLive> baseVo, Response response) {
      if (!isAdded()) {
        return;
      }

      hideProgressDialog();

      // A server-reported error goes to the empty-state area with no subtitle and icon 0.
      if (!baseVo.getSuccess()) {
        showEmptyState(ErrorResponse.getErrorMessage(baseVo.getError(), context), null, 0, null);
        return;
      }

      TokenLive item = baseVo.getStatus();
      // A null status only closes the dialog and opens nothing.
      if (item != null) {
        Business business = new Business();
        business.setQueueId(item.getQueueId());
        business.setTokenId(item.getTokenId());
        business.setQueueName(item.getQueueName());
        business.setBusinessName(item.getBusinessName());
        business.setAddress(item.getQueueProfile().getAddress());
        // Joins join date and join time with a "T" separator into one string.
        business.setDateTime(item.getJoinDate() + "T" + item.getJoinTime());
        business.setVerticalType(item.getVerticalType());
        business.setQueueImage(item.getQueueProfile().getProfileImage());

        Intent intent = new Intent(context, PaymentChargesActivityV2.class);
        intent.putExtra("isPaymentDoneBefore", false);
        // The Business travels as a Gson JSON string, so the payment screen has to parse it back.
        intent.putExtra("business", new Gson().toJson(business));
        intent.putExtra("payment_flow", 1);

        // Only a forcePayment value of 1 adds serviceChargesPaid. Any other value leaves the extra
        // absent.
        if(item.getQueueProfile().getForcePayment() == 1) {
          intent.putExtra("serviceChargesPaid", true);
        }

        startActivityForResult(intent, PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS);
      }
    }

    @Override public void failure(RetrofitError error) {
      if (!isAdded()) {
        return;
      }

      hideProgressDialog();
      ArrayList<Object> messages = ErrorHelper.buildErrorMessages(getActivity(), error);
      if (messages != null && messages.size() == 3) {
        int status = 0;
        if (error != null) {
          if (error.getResponse() != null) {
            status = error.getResponse().getStatus();
          }
        }

        // Unlike the list failure, a 404 here replaces only the message and keeps the helper's
        // title and icon.
        if (status == 404) {
          messages.set(1, getString(R.string.you_have_not_generated));
        }

        showEmptyState(messages.get(0).toString(), messages.get(1).toString(),
            Integer.parseInt(messages.get(2).toString()), null);
      }
    }
  };

  @Deprecated @Override public boolean onQueryTextSubmit(String query) {
    filterTokens(query);
    // Both submit and each keystroke filter the list. Returning false keeps SearchView's default
    // handling.
    return false;
  }

  @Deprecated @Override public boolean onQueryTextChange(String newText) {
    filterTokens(newText);
    return false;
  }

  @Deprecated
  protected void filterTokens(String query) {
    if (recyclerView == null) {
      return;
    }

    TokenListAdapter adapter = (TokenListAdapter) recyclerView.getAdapter();
    if (adapter == null) {
      return;
    }

    // TextUtils.isEmpty treats null as empty, so a cleared or null query restores all items.
    if (!TextUtils.isEmpty(query)) {
      adapter.filterItems(query);
    } else {
      adapter.resetItems();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed returns leave the list as it is.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    // Both the status and payment screens trigger the same progress-plus-reload on success.
    if (requestCode == BookingStatusActivity.REQUEST_CODE_ACTIVITY) {
      recyclerView.showProgress();
      reloadTokens();
    } else if (requestCode == PaymentChargesActivityV2.REQUEST_CODE_PAYMENT_STATUS) {
      recyclerView.showProgress();
      reloadTokens();
    }
  }
}

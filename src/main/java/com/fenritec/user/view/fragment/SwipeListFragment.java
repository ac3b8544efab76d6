/*
 * Base for list screens built on SuperRecyclerView, with the layout manager, click handling, swipe
 * and pagination settings left to abstract methods. onCreateView inflates a shared list layout and
 * resets the page counter; onViewCreated binds the containers and list and applies those settings,
 * registering this fragment as the refresh, load-more and dismiss callback. showEmptyState and
 * hideEmptyState fill or hide the list's empty view. The refresh, load-more and dismiss callbacks
 * are empty here, so those gestures do nothing unless a subclass overrides them.
 */
package com.fenritec.user.view.fragment;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.fenritec.user.R;
import com.fenritec.user.util.adapter.ItemClickAdapter;

public abstract class SwipeListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, com.malinskiy.superrecyclerview.OnMoreListener,
        com.malinskiy.superrecyclerview.swipe.SwipeDismissRecyclerViewTouchListener.DismissCallbacks {
    protected CoordinatorLayout coordinatorLayout;
    protected RelativeLayout topContainer;
    protected RelativeLayout bottomContainer;
    protected SuperRecyclerView recyclerView;
    /**
     * Paging state that subclasses read and reset; currentPage starts at 1 and is set back to 1
     * each time the view is recreated.
     */
    protected int currentPage = 1, pageSize = 900;

    /**
     * Public flag that subclasses set around their loads; nothing in this class reads it.
     */
    public boolean loading = false;
    private com.malinskiy.superrecyclerview.swipe.SparseItemRemoveAnimator swipeItemAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is discarded; this class always inflates its own list
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        currentPage = 1;

        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        topContainer = (RelativeLayout) view.findViewById(R.id.rel_lay_top_container);
        bottomContainer = (RelativeLayout) view.findViewById(R.id.rel_lay_bottom_container);

        recyclerView = (SuperRecyclerView) view.findViewById(R.id.list_my);
        // The layout manager is requested each time the view is created, so createLayoutManager
        // should return a new instance each time.
        recyclerView.setLayoutManager(createLayoutManager());
        // The item animator is replaced only when swipe is enabled; otherwise the list keeps its
        // default animator.
        if (isSwipeEnabled()) {
            recyclerView.setupSwipeToDismiss(SwipeListFragment.this);
            swipeItemAnimator = new com.malinskiy.superrecyclerview.swipe.SparseItemRemoveAnimator();
            recyclerView.getRecyclerView().setItemAnimator(swipeItemAnimator);
        }
        recyclerView.setRefreshListener(this);
        recyclerView.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_red_light);

        if (isPaginationEnabled()) {
            // Registers this fragment for onMoreAsked callbacks with a threshold of 1; without
            // pagination, onMoreAsked is never wired.
            recyclerView.setupMoreListener(this, 1);
        }

        // Touches are turned into clicks by ItemClickAdapter and forwarded with the adapter
        // position to the subclass's onItemClick.
        recyclerView.addOnItemTouchListener(new ItemClickAdapter(getActivity(),
                new ItemClickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        SwipeListFragment.this.onItemClick(view, position);
                    }
                }));
    }

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract void onItemClick(View view, int position);

    /**
     * This is read both at view setup and for each position in canDismiss(int), so it should return the
     * same value for the life of the view.
     */
    protected abstract boolean isSwipeEnabled();

    protected abstract boolean isPaginationEnabled();

    /**
     * Show empty state of the recyclerview.
     */
    @Override
    public void showEmptyState(String title, String message, int msgIconResourceId, View.OnClickListener tryAgainClickListener) {
        // Does nothing unless the list exists and isAdded() is true. Only the empty view's children are
        // updated, not the empty view's own visibility.
        if (recyclerView != null && isAdded()) {
            View emptyView = recyclerView.getEmptyView();
            if (emptyView != null) {
                TextView tvTitle = (TextView) emptyView.findViewById(R.id.text_view_error_title);
                if (!TextUtils.isEmpty(title)) {
                    tvTitle.setText(title);
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    tvTitle.setVisibility(View.GONE);
                }

                TextView tvMessage = (TextView) emptyView.findViewById(R.id.text_view_error_message);
                if (!TextUtils.isEmpty(message)) {
                    tvMessage.setText(message);
                    tvMessage.setVisibility(View.VISIBLE);
                } else {
                    tvMessage.setVisibility(View.GONE);
                }

                ImageView imgError = (ImageView) emptyView.findViewById(R.id.image_view_error_icon);
                // A resource id of 0 or below hides the icon instead of setting it.
                if (msgIconResourceId > 0) {
                    imgError.setImageResource(msgIconResourceId);
                    imgError.setVisibility(View.VISIBLE);
                } else {
                    imgError.setVisibility(View.GONE);
                }

                TextView tryAgain = (TextView) emptyView.findViewById(R.id.view_try_again);
                // The retry view is optional in the layout; when it is present, it is shown only
                // if a listener is given, and its label is always reset to the try-again string.
                if (tryAgain != null) {
                    if (tryAgainClickListener != null) {
                        tryAgain.setText(getString(R.string.try_again));
                        tryAgain.setVisibility(View.VISIBLE);
                        tryAgain.setOnClickListener(tryAgainClickListener);
                    } else {
                        tryAgain.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * hide empty view of the recyclerview.
     */
    public void hideEmptyState() {
        // Same guard as showEmptyState; here only the empty view's own visibility is changed.
        if (recyclerView != null && isAdded()) {
            View emptyView = recyclerView.getEmptyView();
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean canDismiss(int position) {
        // Every position gets the same answer, so with swipe enabled any row can be dismissed.
        return isSwipeEnabled();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
    }

    @Override
    public void onDismiss(RecyclerView recyclerView, int[] positions) {
    }
}

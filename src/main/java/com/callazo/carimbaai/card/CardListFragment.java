/*
 * Shows loyalty cards in a paged list with pull-to-refresh, acting as the view for CardPresenter.
 * Once the layout is built it asks the presenter for cards, and the presenter answers through
 * setQueryFactory, which hands the query to the adapter and starts loading. The adapter's load
 * events drive the loading indicators and empty-state text. The filter menu reloads through the
 * presenter when a preference changes, and a push receiver registered between onResume and onPause
 * triggers refreshes. updateOnStart is shared state: it is set from the arguments or by a push
 * that arrives before the adapter is ready, and setQueryFactory consumes it once.
 */
package com.callazo.carimbaai.card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQueryAdapter;
import com.parse.objects.LoyaltyCard;
import com.callazo.carimbaai.PrefChooserDialogFragment;
import com.callazo.carimbaai.PresenterCache;
import com.callazo.carimbaai.PushBroadcastReceiver;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.PresenterFragment;
import com.callazo.carimbaai.user.MessageView;
import com.callazo.carimbaai.view.EmptyRecyclerView;
import com.callazo.carimbaai.view.EmptyStateController;

import java.util.Arrays;
import java.util.List;

public class CardListFragment extends PresenterFragment<CardPresenter, CardPresenter.CardView>
        implements ParseQueryAdapter.OnQueryLoadListener<LoyaltyCard>,
        PrefChooserDialogFragment.ResultListener,
        CardListAdapter.OnCardClickListener, CardPresenter.CardView {

    private EmptyRecyclerView cardList;
    private View loadMoreView;
    private SwipeRefreshLayout refreshLayout;
    private CardListAdapter adapter;
    private ToastErrorReceiver receiver;
    /**
     * Hosting activity, cast in onAttach; attaching to an activity that doesn't implement
     * MessageView fails there with a ClassCastException.
     */
    private MessageView host;
    private EmptyStateController emptyState;
    private boolean updateOnStart;

    public CardListFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Reloads only once the adapter reports ready; otherwise the request is dropped with a
     * warning, so a caller that must not lose it sets updateOnStart instead, as the push receiver
     * does.
     */
    private void refreshCards() {
        Logger.verbose(this, "forceUpdate");
        if (adapter != null && adapter.isReady()) {
            adapter.forceUpdate();
            adapter.loadObjects();
        } else {
            Logger.warn(this, "Not updating... Adapter is not ready!!!");
        }
    }

    private void showFilterDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PrefChooserDialogFragment fragment = PrefChooserDialogFragment.newInstance(
                Arrays.asList(new PrefChooserDialogFragment.Item(
                        getString(R.string.show_expired_cards_key),
                        getString(R.string.show_expired_cards),
                        true)),
                getString(R.string.filter_title));
        fragment.setCancelable(false);
        // Targeting this fragment sends the dialog's outcome back through onResult, and because it
        // is not cancelable it can only close through its own controls.
        fragment.setTargetFragment(this, 0);
        fragment.show(fm, "filter_dialog");
    }

    /**
     * The flag goes into the arguments Bundle, which survives fragment re-creation, and onCreate
     * reads it back into updateOnStart.
     */
    public static CardListFragment newInstance(boolean updateOnStart) {
        CardListFragment fragment = new CardListFragment();
        Bundle args = new Bundle();
        args.putBoolean("updateOnStart", updateOnStart);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With start true, an empty list shows loading in the empty view, while a non-empty list uses
     * the swipe indicator so existing cards stay visible; with start false, every indicator, the
     * load-more footer included, is hidden.
     */
    private void showLoading(boolean start) {
        if (start) {
            if (adapter.getItemCount() == 0) {
                emptyState.setLoading(true);
            } else {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(false);
            emptyState.setLoading(false);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_list, container, false);
    }

    /**
     * Called from the PresenterFragment constructor, before this class's own construction has run,
     * so it must not rely on any field of this fragment.
     */
    protected CardPresenter createCardPresenter() {
        return PresenterCache.getInstance().getCard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (MessageView) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");
        // super.onCreate attaches this fragment to the presenter as its view, which presenter
        // callbacks rely on from here on.
        super.onCreate(savedInstanceState);
        receiver = new ToastErrorReceiver();
        Bundle args = getArguments();
        if (args != null) {
            updateOnStart = args.getBoolean("updateOnStart", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_card, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.verbose(this, "onViewCreated");

        loadMoreView = view.findViewById(R.id.load_more);
        emptyState = new EmptyStateController(view.findViewById(R.id.empty_view));
        cardList = (EmptyRecyclerView) view.findViewById(R.id.cardList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        emptyState.setEmptyMessage(getString(R.string.empty_card_list));
        emptyState.setLoadingMessage(getString(R.string.loading_card_list));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cardList.setLayoutManager(layoutManager);
        cardList.setEmptyView(emptyState.getView());

        adapter = new CardListAdapter(getActivity());
        // With autoload off nothing is fetched until setQueryFactory supplies a query and calls
        // loadObjects.
        adapter.setAutoload(false);
        cardList.setAdapter(adapter);

        adapter.addOnQueryLoadListener(this);
        adapter.setCardClickListener(this);

        // Loading is shown at once because the presenter may first need a background customer
        // lookup before any query exists.
        showLoading(true);
        getPresenter().loadCards();

        // Loads the next page when the end of the list is reached while scrolling down.
        cardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                if (dy > 0) {
                    final int visibleItemCount = layoutManager.getChildCount();
                    final int totalItemCount = layoutManager.getItemCount();
                    // Example: 6 children visible starting at position 4 of 10 items gives 6 + 4
                    // >= 10, so the next page is requested; the item-count check stops an empty
                    // list from paging.
                    if (visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= totalItemCount
                            && adapter.getItemCount() > 0) {
                        adapter.loadNextPage();
                    }
                }
            }
        });
    }

    @Override
    public void setQueryFactory(final ParseQueryAdapter.QueryFactory<LoyaltyCard> factory) {
        Logger.verbose(this, "configureAdapter");
        adapter.setQuery(factory);
        adapter.loadObjects();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCards();
            }
        });

        // A pending update from the arguments or an early push runs once and is cleared, so later
        // calls from a filter change don't repeat it.
        if (updateOnStart) {
            refreshCards();
            updateOnStart = false;
        }
    }

    @Override
    public void onCardClicked(LoyaltyCard card, View cardView) {
        // The tapped card view is shared with the new activity under the transition name "cover"
        // for the scene animation.
        final Intent intent = CardActivity.createIntent(getActivity(), card);
        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(), cardView, "cover");

        startActivity(intent, options.toBundle());
    }

    @Override
    public void onResult(boolean hasChanged) {
        // Reloads only when the filter really changed. The adapter is cleared first, and loadCards
        // builds a new query factory that reads the preference again. getPresenter returns null
        // after onDestroy, hence the check.
        if (hasChanged && getPresenter() != null) {
            adapter.clear();
            getPresenter().loadCards();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            isHandled = true;
        }

        return isHandled;
    }

    @Override
    protected CardPresenter createPresenter() {
        return createCardPresenter();
    }

    @Override
    protected CardPresenter.CardView createView() {
        return getCardView();
    }

    protected CardPresenter.CardView getCardView() {
        return this;
    }

    @Override
    public void onLoading(boolean firstPage) {
        // The first page uses the full loading state; later pages only reveal the footer below the
        // list.
        if (firstPage) {
            showLoading(true);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaded(List<LoyaltyCard> objects, ParseException e) {
        // Indicators are cleared whatever the outcome; on success with no items, the normal empty
        // text replaces a connection-failed message left by an earlier error.
        showLoading(false);
        if (e != null) {
            showError();
        } else if (adapter.getItemCount() == 0) {
            emptyState.setEmptyMessage(getString(R.string.empty_card_list));
        }
    }

    @Override
    public void onCanceled() {
        // Do nothing
    }

    @Override
    public void showError() {
        // Called by the presenter and by onLoaded. It is skipped when the fragment isn't added,
        // because getString and the host need an attached fragment; an empty list also shows the
        // failure in its empty view.
        if (isAdded()) {
            showLoading(false);
            host.showMessage(R.string.connection_failed);
            if (adapter.getItemCount() == 0) {
                emptyState.setEmptyMessage(getString(R.string.connection_failed));
            }
        }
    }

    @Override
    public void onResume() {
        Logger.verbose(this, "onResume");
        super.onResume();
        // Registered only while resumed, so this receiver handles no pushes while the fragment is
        // paused.
        receiver.register(getContext());
    }

    @Override
    public void onPause() {
        Logger.verbose(this, "onPause");
        super.onPause();
        receiver.unregister(getContext());
    }

    private class ToastErrorReceiver extends PushBroadcastReceiver {
        @Override
        public void onPushReceived(Context context, int category, String title, String message) {
            // Category 1 pushes are shown as a toast and aborted, so later receivers of an ordered
            // broadcast don't get them. They then refresh at once, or leave updateOnStart for
            // setQueryFactory if the adapter isn't ready yet.
            if (category == 1) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                abortBroadcast();
                if (adapter == null || !adapter.isReady()) {
                    updateOnStart = true;
                } else {
                    refreshCards();
                }
            }
        }
    }
}

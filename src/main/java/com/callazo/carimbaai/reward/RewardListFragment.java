/*
 * Lists the current user's rewards with pull-to-refresh, paging on scroll, a filter dialog and
 * reloads driven by push messages. onViewCreated builds the adapter with autoload off and asks the
 * presenter to load. The presenter answers through showRewards with a query factory, which sets
 * the query, starts the first load and only then wires swipe refresh. The adapter's query-load
 * callbacks drive the loading indicators and the empty-state text. A push receiver, registered
 * between onResume and onPause, reloads on reward pushes or defers the reload through
 * updateOnStart.
 */
package com.callazo.carimbaai.reward;

import android.content.Context;
import android.os.Bundle;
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
import com.parse.objects.Reward;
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

public class RewardListFragment extends PresenterFragment<RewardPresenter, RewardPresenter.RewardView>
        implements ParseQueryAdapter.OnQueryLoadListener<Reward>,
        PrefChooserDialogFragment.ResultListener, RewardAdapter.OnRewardClickListener,
        RewardPresenter.RewardView {

    private View loadMoreView;
    private EmptyRecyclerView recyclerView;
    private MessageView userActivity;
    private RewardAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private boolean updateOnStart;
    private EmptyStateController emptyViewController;

    private PushNotificationReceiver pushReceiver;

    public RewardListFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The adapter is null until onViewCreated has run. This is called from swipe refresh, from
     * showRewards and from the push receiver.
     */
    private void reloadRewards() {
        Logger.verbose(this, "forceUpdate");
        if (adapter == null) {
            Logger.warn(this, "Adapter is not ready, ignoring update");
        } else {
            adapter.forceUpdate();
            adapter.loadObjects();
        }
    }

    private void showFilterDialog() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Both switches start at true, which matches the default the presenter uses when it reads
        // these preference keys.
        PrefChooserDialogFragment dialog = PrefChooserDialogFragment
                .newInstance(Arrays.asList(new PrefChooserDialogFragment.Item(
                                getString(R.string.show_expired_rewards_key),
                                getString(R.string.show_expired_rewards), true),
                        new PrefChooserDialogFragment.Item(
                                getString(R.string.show_redeemed_rewards_key),
                                getString(R.string.show_redeemed_rewards), true)),
                        getString(R.string.filter_title));
        // The dialog cannot be dismissed by back or an outside touch. Its result reaches onResult
        // through the target fragment set next.
        dialog.setCancelable(false);
        dialog.setTargetFragment(this, 0);
        dialog.show(manager, "filter_dialog");
    }

    /**
     * When updateOnStart is true, the list is reloaded once, as soon as the presenter first
     * supplies a query.
     */
    public static RewardListFragment newInstance(boolean updateOnStart) {
        RewardListFragment fragment = new RewardListFragment();
        Bundle args = new Bundle();
        args.putBoolean("updateOnStart", updateOnStart);
        fragment.setArguments(args);
        return fragment;
    }

    private void showLoading(boolean loading) {
        // On a first load with an empty list, the spinner is shown in the empty state. Otherwise
        // the swipe indicator is used. Stopping clears all three indicators, including load-more.
        if (loading) {
            if (adapter.getItemCount() == 0) {
                emptyViewController.setLoading(true);
            } else {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(false);
            emptyViewController.setLoading(false);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_list, container, false);
    }

    @Override
    protected RewardPresenter createPresenter() {
        return PresenterCache.getInstance().getReward();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageView, or this cast throws a ClassCastException.
        userActivity = (MessageView) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");
        super.onCreate(savedInstanceState);
        // Created here so that it already exists when onResume registers it.
        pushReceiver = new PushNotificationReceiver();
        Bundle extras = getArguments();
        if (extras != null) {
            updateOnStart = extras.getBoolean("updateOnStart", false);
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
        emptyViewController = new EmptyStateController(view.findViewById(R.id.empty_view));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.reward_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyViewController.setEmptyMessage(getString(R.string.empty_reward_list));
        emptyViewController.setLoadingMessage(getString(R.string.loading_reward_list));
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(emptyViewController.getView());
        adapter = new RewardAdapter(getActivity());
        // With autoload off, nothing is fetched until showRewards supplies a query.
        adapter.setAutoload(false);
        adapter.addOnQueryLoadListener(this);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
        // Loads the next page when scrolling down reaches the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count. For example, 5 visible children starting at
                // position 15 of 20 items gives 20 >= 20, so the next page is requested. An empty
                // adapter is skipped so that paging never starts before the first page.
                if(dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();

                    if ((visibleItemCount + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount) {
                        if (adapter.getItemCount() > 0) {
                            adapter.loadNextPage();
                        }
                    }
                }
            }
        });
        // The presenter may answer immediately when it already holds the customer, or later after
        // a background lookup.
        getPresenter().loadRewards();
    }

    @Override
    public void showRewards(ParseQueryAdapter.QueryFactory<Reward> factory) {
        Logger.verbose(this, "configureAdapter");
        adapter.setQuery(factory);
        adapter.loadObjects();
        // Until this runs, a swipe has no refresh listener, so no reload can start before a query
        // exists.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRewards();
            }
        });

        // This is a one-shot flag. Clearing it stops later showRewards calls, such as those after
        // a filter change, from reloading again.
        if (updateOnStart) {
            reloadRewards();
            updateOnStart = false;
        }
    }

    @Override
    public void onRewardClick(Reward reward) {
        startActivity(RewardActivity.createIntent(getContext(), reward));
    }

    @Override
    public void onResult(boolean changed) {
        // The factory reads the filter preferences each time it builds a query, so asking the
        // presenter again sets a fresh query and loads it into the cleared list.
        if (changed) {
            adapter.clear();
            getPresenter().loadRewards();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            handle = true;
        }
        return handle;
    }

    @Override
    public void showConnectionError() {
        // The presenter's callback can arrive after the fragment is detached, when userActivity
        // and the views may no longer be valid.
        if (isAdded()) {
            userActivity.showMessage(R.string.connection_failed);
            if (adapter.getItemCount() == 0) {
                emptyViewController
                        .setEmptyMessage(getString(R.string.connection_failed));
            }
        }
    }

    @Override
    protected RewardPresenter.RewardView createView() {
        return this;
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onLoaded(List<Reward> objects, ParseException e) {
        showLoading(false);
        if (e != null) {
            showConnectionError();
        } else {
            // A successful but empty load resets the empty-state text, which may still show an
            // earlier connection error.
            if (adapter.getItemCount() == 0) {
                emptyViewController.setEmptyMessage(getString(R.string.empty_reward_list));
            }
        }
    }

    /**
     * Next-page loads only show the load-more view.
     */
    @Override
    public void onLoading(boolean firstPage) {
        if (firstPage) {
            showLoading(true);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        Logger.verbose(this, "onResume");
        super.onResume();
        // Push messages are handled only while the fragment is resumed, and onPause unregisters
        // the receiver.
        pushReceiver.register(getContext());
    }

    @Override
    public void onPause() {
        Logger.verbose(this, "onPause");
        super.onPause();
        pushReceiver.unregister(getContext());
    }

    private class PushNotificationReceiver extends PushBroadcastReceiver {
        @Override
        public void onPushReceived(Context context, int type, String title, String content) {
            Logger.verbose(this, "onNewPushNotification type: " + type
                    + " title: " + title + " content: " + content);
            // push types 2 and 3 concern rewards
            if (type == 2 || type == 3) {
                Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
                abortBroadcast();
                if (adapter == null || !adapter.isReady()) {
                    updateOnStart = true;
                } else {
                    reloadRewards();
                }
            }
        }
    }
}

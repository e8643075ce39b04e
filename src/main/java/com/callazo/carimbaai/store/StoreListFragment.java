/*
 * Shows a paged, pull-to-refresh list of stores, sorted by nearness to the device once a location
 * is known, using a Google Play services location client and a Parse query adapter. onCreate
 * builds the location client and onStart connects it; onConnected then runs updateLocation, which
 * asks for the fine-location permission if needed, reads the last known fix, stores it in the
 * presenter and passes it to configureAdapter. The adapter reports each page load through
 * onLoading and onLoaded, which switch between the empty-state loader, the swipe spinner and a
 * load-more footer. onViewCreated reuses any location already held by the presenter, so the list
 * can be set up before a new fix arrives. The host activity must implement MessageView.
 */
package com.callazo.carimbaai.store;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQueryAdapter;
import com.parse.objects.Store;
import com.callazo.carimbaai.PresenterCache;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.a.AnalyticsTracker;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.presenter.PresenterFragment;
import com.callazo.carimbaai.user.MessageView;
import com.callazo.carimbaai.view.EmptyRecyclerView;
import com.callazo.carimbaai.view.EmptyStateController;

import java.util.List;

public class StoreListFragment extends PresenterFragment<StoreListPresenter, StoreListPresenter.StoreListView>
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ParseQueryAdapter.OnQueryLoadListener<Store>,
        StoreAdapter.OnStoreClickListener,
        StoreListPresenter.StoreListView {

    /**
     * Built in onViewCreated with autoload off, so a page loads only when configureAdapter, a
     * refresh or the scroll listener asks for one.
     */
    private StoreAdapter storeAdapter;

    private MessageView messageView;

    private GoogleApiClient googleApiClient;
    private View loadMoreView;
    private EmptyRecyclerView storeRecyclerView;
    private SwipeRefreshLayout refreshLayout;

    private EmptyStateController emptyStateController;
    private LinearLayoutManager layoutManager;

    /**
     * Last accepted fix. A new fix replaces it only when it is more than 400 m away or this is
     * still null.
     */
    private Location lastLocation;

    public StoreListFragment() {
    }

    public static StoreListFragment newInstance() {
        return new StoreListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_list, container, false);
    }

    /**
     * A new non-null location that differs from the adapter's rebuilds the query from the
     * presenter's factory and stores the point in the adapter. A null location just loads with the
     * current query. A location equal to the adapter's triggers nothing. The refresh listener is
     * installed again on each call.
     */
    private void configureAdapter(ParseGeoPoint userLocation) {
        Logger.verbose(this, "configureAdapter");

        if ((userLocation != null) && !isSameLocation(userLocation, storeAdapter.getUserLocation())) {
            storeAdapter.setQuery(getPresenter().getQueryFactory());
            storeAdapter.setUserLocation(userLocation);
        } else if (userLocation == null) {
            storeAdapter.loadObjects();
        }

        // A swipe forces a fresh load of the first page through whatever query the adapter holds
        // at that moment.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                storeAdapter.forceUpdate();
                storeAdapter.loadObjects();
            }
        });
    }

    /**
     * When loading starts on an empty list, the full empty-state loader is shown; when rows
     * already exist, only the swipe spinner runs so the rows stay visible. When loading ends, all
     * three indicators are cleared, including the footer shown for later pages.
     */
    private void setLoadingState(boolean loading) {
        if (loading) {
            if (storeAdapter.getItemCount() == 0) {
                emptyStateController.setLoading(true);
            } else {
                refreshLayout.setRefreshing(true);
            }
        } else {
            refreshLayout.setRefreshing(false);
            emptyStateController.setLoading(false);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    protected StoreListPresenter createPresenter() {
        return createStorePresenter();
    }

    @Override
    protected StoreListPresenter.StoreListView createView() {
        return getViewCallback();
    }

    @Override
    public void onCanceled() {
    }

    /**
     * Reference equality covers the case where both are null. Otherwise the coordinates are
     * compared exactly, so a point at (-23.5, -46.6) and one at (-23.5, -46.600001) count as
     * different and trigger a rebuild.
     */
    private boolean isSameLocation(ParseGeoPoint one, ParseGeoPoint two) {
        return one == two || (one != null) && (two != null) && (one.getLatitude() == two.getLatitude()) && (one.getLongitude() == two
                .getLongitude());
    }

    /**
     * Called by the adapter when a page load ends. Indicators are cleared whether the load
     * succeeded or failed.
     */
    @Override
    public void onLoaded(List<Store> objects, ParseException e) {
        setLoadingState(false);

        if (e != null) {
            handleLoadError(e.getCode());
            Logger.warn(this, e);
        }
    }

    /**
     * Before Android M, the location permission is granted at install time, so only M and later
     * can reach the request branch.
     */
    private void updateLocation() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {

            // request code 1: location permission
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        } else {
            // May be null when the client has no fix yet; the branches below handle that case.
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            // ignore moves of up to 400 meters
            if ((currentLocation != null) && (lastLocation != null) && (lastLocation.distanceTo(
                    currentLocation) <= 400.0F)) {

                Logger.verbose(this, "Distance not changed enough. Keeping old location");

            } else {
                // check lastLocation in case currentLocation has changed to null
                lastLocation = (currentLocation == null) ? lastLocation : currentLocation;

                if (lastLocation != null) {
                    ParseGeoPoint geoPoint =
                            new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

                    // The presenter gets the point before configureAdapter rebuilds the query,
                    // because the query factory reads the presenter's location when it creates
                    // each query.
                    getPresenter().setLocation(geoPoint);
                    configureAdapter(geoPoint);
                } else {
                    // With no location at all, the list still loads, just without distance
                    // ordering.
                    configureAdapter(null);
                    Logger.verbose(this, "Failed to get location :(");
                }
            }
        }
    }

    /**
     * Request code 1 matches the one used in updateLocation. A cancelled request returns an empty
     * grantResults array, which the length check treats as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    updateLocation();
                } else {
                    Logger.warn(this, "Permission not Granted - LOCATION_PERMISSION_REQUEST_CODE");

                    // The message's action opens this app's page in the system settings, where the
                    // user can grant the permission later.
                    messageView.showMessageWithAction(R.string.location_permission_rationale,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();

                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                                    intent.setData(uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);
                                }
                            });

                    // When the permission is denied, the list is still loaded, without location.
                    configureAdapter(null);
                }
                break;
        }
    }

    /**
     * Only the first page uses the full loading state. Later pages show just the footer, which
     * setLoadingState(false) hides again in onLoaded.
     */
    @Override
    public void onLoading(boolean firstPage) {

        if (firstPage) {
            setLoadingState(true);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStoreClicked(Store store, View logoView) {
        AnalyticsTracker.getInstance()
                .trackStoreDetailedOpened(store.getObjectId(), store.getName(), store.getEmail(),
                        store.getCity(), store.getCategory());

        // The logo view is animated into the detail screen as a shared element under the
        // transition name "logo".
        final Intent intent = StoreDetailActivity.createIntent(getActivity(), store);
        final ActivityOptionsCompat activityOptions =
                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), logoView, "logo");

        startActivity(intent, activityOptions.toBundle());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement MessageView.
        messageView = (MessageView) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");

        super.onCreate(savedInstanceState);

        // The null check keeps a single client per fragment instance.
        if (googleApiClient == null) {
            googleApiClient =
                    new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(
                            LocationServices.API).build();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_stores, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the filter item as handled and every other item as not handled.
        return item.getItemId() == R.id.action_filter;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.verbose(this, "Google services API - onConnectionFailed");
        // Without Play services the list still loads, with no distance ordering.
        configureAdapter(null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.verbose(this, "Google services API - onConnectionSuspended");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.verbose(this, "Google services API - onConnected");
        updateLocation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.verbose(this, "onViewCreated");

        loadMoreView = view.findViewById(R.id.load_more);
        emptyStateController = new EmptyStateController(view.findViewById(R.id.empty_view));

        storeRecyclerView = (EmptyRecyclerView) view.findViewById(R.id.storeList);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        emptyStateController.setEmptyMessage(getString(R.string.empty_store_list));
        emptyStateController.setLoadingMessage(getString(R.string.loading_store_list));

        layoutManager = new LinearLayoutManager(getActivity());
        storeRecyclerView.setLayoutManager(layoutManager);
        storeRecyclerView.setEmptyView(emptyStateController.getView());

        storeAdapter =
                new StoreAdapter(getActivity(), getPresenter().getQueryFactory());

        storeAdapter.setAutoload(false);
        storeAdapter.addOnQueryLoadListener(this);
        storeAdapter.setClickListener(this);

        storeRecyclerView.setAdapter(storeAdapter);

        storeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. The bottom counts as reached when the first
                // visible position plus the visible count covers every item. Example: 20 items,
                // first visible 14 and 6 visible gives 20 ≥ 20, so the next page is requested. The
                // item check keeps an empty list from requesting pages.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (((visibleItemCount + pastVisibleItems) >= totalItemCount) && (storeAdapter.getItemCount()
                            > 0)) {
                        storeAdapter.loadNextPage();
                    }
                }
            }
        });

        // The presenter can already hold a location from an earlier view, and reusing it lets the
        // list configure itself before the location client connects.
        ParseGeoPoint presenterUserLocation = getPresenter().getLocation();

        if (presenterUserLocation != null) {
            configureAdapter(presenterUserLocation);
        }

        // Shows the empty-state loader while the adapter is still empty, until the first onLoaded
        // clears it.
        setLoadingState(true);
    }

    @Override
    public void onStart() {
        Logger.verbose(this, "onStart");
        super.onStart();

        // Connecting here leads to onConnected and updateLocation each time the fragment starts,
        // so the location is re-checked on every return to the screen.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        Logger.verbose(this, "onStop");
        super.onStop();

        // Disconnects on every stop, pairing each connect in onStart.
        googleApiClient.disconnect();
    }

    private void handleLoadError(int errorCode) {
        // Load callbacks can arrive after the fragment is detached, and getString would then
        // throw. Nothing is shown in that case.
        if (isAdded()) {
            switch (errorCode) {
                case ParseException.CONNECTION_FAILED:
                // The query uses CACHE_ELSE_NETWORK, so a cache miss also means the network fetch
                // could not be used; both codes show the same message.
                case ParseException.CACHE_MISS: {
                    messageView.showMessage(R.string.connection_failed);
                    break;
                }
            }

            // For any error code, an empty list shows the connection message in place of the
            // empty-list text.
            if (storeAdapter.getItemCount() == 0) {
                emptyStateController.setEmptyMessage(getString(R.string.connection_failed));
            }
        }
    }

    protected StoreListPresenter.StoreListView getViewCallback() {
        return this;
    }

    /**
     * The presenter comes from PresenterCache rather than being created per fragment, which is how
     * its location can outlive a single view.
     */
    protected StoreListPresenter createStorePresenter() {
        return PresenterCache.getInstance().getStore();
    }

    @Override
    public void onResume() {
        Logger.verbose(this, "onResume");
        super.onResume();

        // The store-list timer runs only between resume and pause.
        AnalyticsTracker.getInstance().startStoresListTimer();
    }

    @Override
    public void onPause() {
        Logger.verbose(this, "onPause");
        super.onPause();

        AnalyticsTracker.getInstance().stopStoresListTimer();
    }
}

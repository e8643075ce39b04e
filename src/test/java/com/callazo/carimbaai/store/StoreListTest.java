/*
 * Checks the store list fragment of the main screen: sorting by distance from the last GPS fix,
 * hidden stores, the denied-permission path, paging, pull-to-refresh and the empty and error
 * texts. Stores are created near a random remote spot, with names prefixed by a per-run tag and
 * deleted after each test. openList logs a user in, opens CarimbaAiActivity and finds the fragment
 * and its RecyclerView. fix must run before openList when a test needs distances.
 */
package com.callazo.carimbaai.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StoreListTest extends AppCase {
    // A remote spot of this run, so that these stores are the nearest ones.
    static final double LAT = -40 - Math.random() * 10, LNG = -150 + Math.random() * 40;
    /**
     * Six characters of a UUID, prefixed to names and addresses so rows from this run can be told
     * apart.
     */
    final String tag = UUID.randomUUID().toString().substring(0, 6);
    final List<String> stores = new ArrayList<>();
    /**
     * Read by the local HTTP server's thread and written by the test thread, hence volatile. These
     * are only served after the Parse server field is redirected in the last test.
     */
    volatile String answer = "{\"results\":[]}";
    volatile int status = 200;
    ActivityController<CarimbaAiActivity> main;
    StoreListFragment fragment;
    RecyclerView list;

    @After
    public void deleteStores() throws Exception {
        for (String id : stores) {
            rest("DELETE", "classes/Store/" + id, null);
        }
    }

    /**
     * Stores differ only in latitude; the longitude is always LNG, so each distance follows from
     * the latitude gap alone.
     */
    void store(String name, double lat, boolean shown) throws Exception {
        stores.add(create("Store", new JSONObject().put("name", tag + name)
                .put("address", tag + name + " St").put("shouldShow", shown).put("location", geo(lat, LNG))));
    }

    /** Grants the location permission and sets the last known fix. */
    static void fix(double lat, double lng) {
        // Granting before the activity starts lets it read the fix without asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Fragments are attached asynchronously, so the method waits for any fragment and then picks
     * the StoreListFragment. It fails the test if there is none.
     */
    static StoreListFragment storeList(CarimbaAiActivity activity) {
        waitUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreListFragment) {
                return (StoreListFragment) f;
            }
        }
        throw new AssertionError("no store list");
    }

    void openList() throws Exception {
        loggedInUser(uniqueEmail(), "secret1");
        main = open(CarimbaAiActivity.class, null);
        fragment = storeList(main.get());
        list = fragment.getView().findViewById(R.id.storeList);
    }

    void deny() {
        // Replies to the permission request the activity made, confirming the first requested
        // permission was fine location, with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** Pull to refresh: Robolectric draws no frames to end the spinner's animation, which calls this. */
    void pull() throws Exception {
        // The listener is private inside SwipeRefreshLayout, so it is read by reflection and
        // invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        View swipe = fragment.getView().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    String row(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.store_location_info)).getText().toString();
    }

    /**
     * Builds the expected row text with one decimal. One degree of latitude is about 111.2 km, so
     * a gap of 0.01 renders " - 1.1 Km".
     */
    String at(String name, double km) {
        return tag + name + " St" + String.format(" - %.1f Km", km);
    }

    @Test
    public void shownStoresComeNearestFirstWithDistancesAndSmallMovesKeepTheQuery() throws Exception {
        // A is 0.01 north (1.1 km) and B is 0.03 south (3.3 km), so A sorts first. Hidden is
        // nearer still but has shouldShow false.
        store("B", LAT - 0.03, true);
        store("A", LAT + 0.01, true);
        store("Hidden", LAT + 0.005, false);
        fix(LAT, LNG);
        openList();
        waitUntil(() -> list.getChildCount() >= 2);
        assertEquals(at("A", 1.1), row(0));
        assertEquals(at("B", 3.3), row(1));

        // A move of 0.0027 degrees, about 300 m, must not re-query. After the restart, A still
        // reads 1.1 Km, the distance from the old fix.
        fix(LAT - 0.0027, LNG); // 300 m
        main.pause().stop().restart().resume();
        idleFor(1000);
        assertEquals(at("A", 1.1), row(0));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.startsWith("stores_list ")));

        // A 0.04 move does re-query. B is now 0.01 away (1.1 km) and A is 0.05 away (5.6 km), so B
        // leads.
        fix(LAT - 0.04, LNG);
        main.pause().stop().restart().resume();
        waitUntil(() -> row(0).equals(at("B", 1.1)));
        assertEquals(at("A", 5.6), row(1));
    }

    @Test
    public void deniedLocationShowsTheSettingsSnackbarAndListsWithoutDistances() throws Exception {
        store("A", LAT, true);
        openList();
        deny();
        waitUntil(() -> main.get().findViewById(R.id.snackbar_action) != null);
        assertEquals(main.get().getString(R.string.location_permission_rationale),
                ((TextView) main.get().findViewById(R.id.snackbar_text)).getText().toString());
        main.get().findViewById(R.id.snackbar_action).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page.
        assertEquals(Uri.parse("package:com.callazo.carimbaai"), settings.getData());
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Without a fix the rows carry the address only.
            assertFalse(row(i).contains(" Km"));
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndPullingReloadsFromTheNetwork() throws Exception {
        // 21 stores each 0.001 further north, so P21 is the farthest and falls on the second page
        // after a first page of 20.
        for (int i = 1; i <= 21; i++) {
            store("P" + i, LAT + 0.001 * i, true);
        }
        fix(LAT, LNG);
        openList();
        StoreAdapter adapter = (StoreAdapter) list.getAdapter();
        waitUntil(() -> adapter.getItemCount() == 20);
        list.scrollBy(0, 100000);
        waitUntil(() -> adapter.getItemCount() > 20);
        assertEquals(tag + "P21", adapter.getItem(20).getString("name"));

        // "New" at the fix itself is nearer than every P store, so it heads the reloaded first
        // page. The page stays at 20 items even though 22 stores now exist.
        store("New", LAT, true);
        list.scrollBy(0, -100000);
        pull();
        waitUntil(() -> adapter.getItemCount() == 20);
        assertEquals(tag + "New", adapter.getItem(0).getString("name"));
    }

    @Test
    public void listShowsLoadingEmptyAndConnectionErrorTexts() throws Exception {
        openList();
        TextView text = fragment.getView().findViewById(R.id.empty_text);
        // Before any answer arrives, the empty text shows the loading message.
        assertEquals(main.get().getString(R.string.loading_store_list), text.getText().toString());
        // The shared backend always holds shown stores: an empty answer and Parse's connection-failed
        // error come from a small local server that Parse is pointed at.
        HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request gets the current answer and status, whatever its path.
        fake.createContext("/", x -> {
            byte[] body = answer.getBytes();
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        try {
            // Points the Parse client at the local server by writing its static server URL.
            Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
            server.setAccessible(true);
            server.set(null, new URL("http://localhost:" + fake.getAddress().getPort() + "/parse/"));
            // Denying the permission triggers the load, which now hits the local server and gets
            // an empty result.
            deny();
            waitUntil(() -> text.getText().toString().equals(main.get().getString(R.string.empty_store_list)));
            // A 400 with Parse error code 100 is what the list must report as a connection failure
            // after the pull.
            answer = "{\"code\":100,\"error\":\"down\"}";
            status = 400;
            pull();
            waitUntil(() -> text.getText().toString().equals(main.get().getString(R.string.connection_failed)));
        } finally {
            fake.stop(0);
        }
    }
}

/*
 * Checks StoreDetailActivity, both when reached by tapping a store in the main list and when
 * opened directly from a fetched Store. Test stores sit at a random spot per run so the list's
 * nearest store is this test's own. Every created row is recorded as "Class/id" in rows and
 * deleted after the test. The tap path also checks the analytics event logged under
 * "AppEventsLogger", then feeds the captured intent to a new detail activity.
 */
package com.callazo.carimbaai.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.parse.ParseQuery;
import com.parse.objects.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StoreDetailTest extends AppCase {
    /**
     * Shared by both tests and by StoreListTest.fix, so the user's fix and the store's location
     * coincide and this store sorts first.
     */
    static final double LAT = 40 + Math.random() * 10, LNG = 150 + Math.random() * 20;
    final String name = "Store " + UUID.randomUUID();
    final List<String> rows = new ArrayList<>();

    @After
    public void deleteRows() throws Exception {
        for (String row : rows) {
            rest("DELETE", "classes/" + row, null);
        }
    }

    /**
     * The website is a parameter because the two tests check opposite cases: with a scheme and
     * without one.
     */
    String store(String webSite) throws Exception {
        String id = create("Store", new JSONObject().put("name", name).put("address", "1 Main St")
                .put("phoneNumber", "5551234").put("webSite", webSite).put("activeStampPolicy", "1 stamp a coffee")
                .put("email", "shop@example.com").put("city", "Recife").put("category", "Cafe")
                .put("shouldShow", true).put("location", geo(LAT, LNG)));
        // Recorded right after creation so deleteRows removes it even if a later assertion fails.
        rows.add("Store/" + id);
        return id;
    }

    String text(StoreDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedStoreShowsItsDetailsRewardAndMapAndStartsDialAndWebsite() throws Exception {
        String id = store("example.com");
        // A CardTemplate pointing at the store supplies the reward text and icon that the detail
        // loads.
        rows.add("CardTemplate/" + create("CardTemplate", new JSONObject().put("belongsTo", pointer("Store", id))
                .put("rewardDescription", "Free beer").put("rewardIcon", 3)));
        loggedInUser(uniqueEmail(), "secret1");
        StoreListTest.fix(LAT, LNG);
        RecyclerView list = StoreListTest.storeList(open(CarimbaAiActivity.class, null).get())
                .getView().findViewById(R.id.storeList);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppEventsLogger");
        // The last log under that tag is the event for this tap. Its parameters follow the first
        // '{' as JSON.
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event.startsWith("store_detailed_opened {"));
        JSONObject got = new JSONObject(event.substring(event.indexOf('{')));
        // One concatenation checks id, name, email, city and category together; the spaces only
        // separate the last three values.
        assertEquals(id + name + "shop@example.com Recife Cafe", got.getString("id") + got.getString("name")
                + got.getString("email") + " " + got.getString("city") + " " + got.getString("category"));

        StoreDetailActivity detail = open(StoreDetailActivity.class, nextStarted()).get();
        assertEquals(name, detail.getTitle());
        assertEquals("1 Main St", text(detail, R.id.store_address));
        // The expectation goes through the platform formatter, so the test does not depend on the
        // locale's phone format.
        assertEquals(PhoneNumberUtils.formatNumber("5551234"), text(detail, R.id.store_phone));
        assertEquals("example.com", text(detail, R.id.store_website));
        assertEquals("1 stamp a coffee", text(detail, R.id.stamp_policy));
        // The reward comes from a separate query, so the test waits for it.
        waitUntil(() -> text(detail, R.id.reward_description).equals("Free beer"));
        assertEquals(R.drawable.ic_rw_beer, shadowOf(((ImageView) detail.findViewById(R.id.reward_icon))
                .getDrawable()).getCreatedFromResId());

        GoogleMap map = ((MapView) detail.findViewById(R.id.map)).getMap();
        CameraPosition camera = map.getCameraPosition();
        // The camera must centre on the store's exact location at zoom 15.
        assertEquals(LAT, camera.target.latitude, 1e-9);
        assertEquals(LNG, camera.target.longitude, 1e-9);
        assertEquals(15, camera.zoom, 0);
        waitUntil(() -> !map.getMarkers().isEmpty());
        assertEquals(name, map.getMarkers().get(0).getTitle());

        detail.findViewById(R.id.fab).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        detail.findViewById(R.id.store_website).performClick();
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://example.com", site.getDataString());
    }

    @Test
    public void storeWithoutCardTemplateShowsTheConnectionErrorAndKeepsItsWebsiteScheme() throws Exception {
        // This store has no CardTemplate, so the reward query fails and the detail must show the
        // connection-failed toast.
        Store store = ParseQuery.getQuery(Store.class).get(store("https://example.org"));
        StoreDetailActivity detail = open(StoreDetailActivity.class,
                StoreDetailActivity.createIntent(RuntimeEnvironment.getApplication(), store)).get();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(detail.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.store_website).performClick();
        assertEquals("https://example.org", nextStarted().getDataString());
    }
}

/*
 * Drives the app's push handling by calling the manifest's push receiver directly with payloads
 * shaped like Parse pushes. With the main screen open, the card and reward list fragments take the
 * pushes: a toast shows the alert and the list reloads from the backend. With no screen open, each
 * push is rebroadcast and becomes a notification whose tap opens the main screen on the matching
 * tab.
 */
package com.callazo.carimbaai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callazo.carimbaai.card.CardListFragment;
import com.callazo.carimbaai.reward.RewardListFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppCase {

    /**
     * Delivers a Parse push intent as Android does: to the receiver that the manifest declares for
     * it, a new instance for each broadcast. (Robolectric's sendBroadcast reuses one instance of a
     * manifest receiver and sets its next ordered result before the current onReceive returns.)
     */
    static void push(String data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data);
        // Takes the first receiver the package manager finds for the push action and builds a
        // fresh instance of it by reflection.
        String name = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0)
                .activityInfo.name;
        ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app, intent);
        // Runs whatever the receiver posted to the main thread before the test checks toasts or
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String payload(int type, String alert) throws Exception {
        // Shapes a push the way the receiver reads it: alert becomes the shown text, and
        // notificationType picks the list, 1 for cards and 2 or 3 for rewards in these tests.
        return new JSONObject().put("alert", alert).put("title", "Title")
                .put("notificationType", type).toString();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Fragment fragment(CarimbaAiActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        // Fails the test and names the wanted type when no attached fragment matches it.
        throw new AssertionError(type);
    }

    /** The list of that fragment, once its first load is done. */
    static RecyclerView list(CarimbaAiActivity activity, Class<?> type, int id) {
        View view = fragment(activity, type).getView();
        // The progress view goes away when the first load ends, so item counts read after this
        // come from that load.
        waitUntil(() -> view.findViewById(R.id.empty_progress).getVisibility() == View.GONE);
        return view.findViewById(id);
    }

    @Test
    public void openCardAndRewardListsTakeTheirPushesAndReload() throws Exception {
        ParseUser user = loggedInUser(uniqueEmail(), "secret1");
        JSONObject customer = pointer("Customer", customerOf(user));
        String store = create("Store", new JSONObject().put("name", "Push Store"));
        try {
            CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
            ViewPager pager = activity.findViewById(R.id.pager);
            // Tab 1 is the card list; the pager keeps one page on each side by default, so the
            // reward list on tab 2 is attached as well.
            pager.setCurrentItem(1);
            RecyclerView cards = list(activity, CardListFragment.class, R.id.cardList);
            RecyclerView rewards = list(activity, RewardListFragment.class, R.id.reward_list);
            assertEquals(0, cards.getAdapter().getItemCount());
            // These rows are created only after the first, empty load, so they can appear only
            // through the reload that a push triggers.
            create("Card", new JSONObject().put("belongsTo", customer).put("state", 0)
                    .put("store", pointer("Store", store)).put("requiredStamps", 10));
            create("Reward", new JSONObject().put("belongsTo", customer).put("state", 0)
                    .put("store", pointer("Store", store)).put("rewardDescription", "Coffee"));

            push(payload(1, "New stamp"));
            assertEquals("New stamp", ShadowToast.getTextOfLatestToast());
            // The cards were cached when first loaded: only a forced reload finds the new one.
            waitUntil(() -> cards.getAdapter().getItemCount() == 1);

            pager.setCurrentItem(2);
            push(payload(2, "New reward"));
            assertEquals("New reward", ShadowToast.getTextOfLatestToast());
            waitUntil(() -> rewards.getAdapter().getItemCount() == 1);
            // The lists' receivers (priority 1000) ran first and aborted the ordered broadcast.
            assertEquals(0, notifications().size());
        } finally {
            // Only the store is deleted; the card and reward rows belong to this run's own new
            // customer.
            rest("DELETE", "classes/Store/" + store, null);
        }
    }

    @Test
    public void withNoListOpenPushesBecomeNotificationsThatOpenTheirList() throws Exception {
        // Data that is not JSON, or no data at all, is dropped with no notification and no
        // rebroadcast.
        push("not json");
        push(null);
        assertEquals(0, notifications().size());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(0, app.getBroadcastIntents().size());

        push(payload(1, "First"));
        Intent rebroadcast = app.getBroadcastIntents().get(0);
        assertEquals("com.callazo.carimbaai.NEW_PUSH", rebroadcast.getAction());
        assertEquals(1, rebroadcast.getIntExtra("com.callazo.carimbaai.push.TYPE", 0));
        assertEquals("Title", rebroadcast.getStringExtra("com.callazo.carimbaai.push.TITLE"));
        assertEquals("First", rebroadcast.getStringExtra("com.callazo.carimbaai.push.CONTENT"));
        // Three pushes leave two notifications: the second card push reuses notification id 1, so
        // its text replaces the first one's.
        push(payload(1, "Second"));
        push(payload(3, "Reward"));
        assertEquals(2, notifications().size());
        assertEquals("Second", shadowOf(notifications().getNotification(1)).getContentText());

        // Robolectric does not record activities that a TaskStackBuilder starts; Android's own
        // activity monitor sees them.
        Intent[] started = new Intent[1];
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Returning null from onStartActivity lets each start go ahead, and the last intent seen
        // is kept.
        instrumentation.addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                started[0] = intent;
                return null;
            }
        });
        // Logs someone in so the main screen opened below stays put instead of moving on to login.
        loggedInUser(uniqueEmail(), "secret1");
        for (Notification notification : notifications().getAllNotifications()) {
            notification.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Opens the main screen with the last intent that the notification's stack started, as
            // a tap would.
            CarimbaAiActivity activity = open(CarimbaAiActivity.class, started[0]).get();
            boolean cards = "Second".equals(shadowOf(notification).getContentText());
            Class<?> list = cards ? CardListFragment.class : RewardListFragment.class;
            ViewPager pager = activity.findViewById(R.id.pager);
            assertEquals(cards ? 1 : 2, pager.getCurrentItem());
            // The notification's tab is the one shown, and its list is told to reload when it
            // starts.
            assertTrue(fragment(activity, list).getArguments().getBoolean("updateOnStart"));
        }
    }
}

/*
 * Covers the rewards of the logged-in customer: the list on the main screen with its expired and
 * redeemed filters, and the RewardActivity detail with its QR code, fields and invalid cover.
 * Helpers create Reward and Store rows through the REST helpers. The detail is then opened from a
 * Reward fetched with its store included, which is the object RewardActivity.createIntent takes.
 * The list is checked through one compact string per row, so a whole list state compares in one
 * assertion while the app loads it asynchronously.
 */
package com.callazo.carimbaai.reward;

import static com.callazo.carimbaai.card.CardTest.filter;
import static com.callazo.carimbaai.card.CardTest.row;
import static com.callazo.carimbaai.card.CardTest.text;
import static com.callazo.carimbaai.card.CardTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.parse.ParseQuery;
import com.parse.objects.Reward;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class RewardTest extends AppCase {

    /**
     * The state is also written into the description, "Beer <state>", so each row names its own
     * case. Dates are given as yyyy-MM-dd and stored at noon UTC, so "2030-01-01" shows as Jan 1,
     * 2030. A null redeem leaves redeemDate unset. rewardIcon is always 3, which the tests expect
     * to show ic_rw_beer.
     */
    static String reward(String customer, String store, int state, String expire, String redeem) throws Exception {
        JSONObject reward = new JSONObject().put("belongsTo", pointer("Customer", customer))
                .put("store", pointer("Store", store)).put("state", state).put("rewardIcon", 3)
                .put("rewardDescription", "Beer " + state).put("expireDate", date(expire + "T12:00:00.000Z"));
        return create("Reward", redeem == null ? reward : reward.put("redeemDate", date(redeem + "T12:00:00.000Z")));
    }

    static String store() throws Exception {
        return create("Store", new JSONObject().put("name", "Bar Sol").put("address", "Rua B 2"));
    }

    /**
     * Includes the store in the query because the detail shows the store's name and address from
     * the passed Reward.
     */
    static ActivityController<RewardActivity> detail(String id) throws Exception {
        Reward reward = ParseQuery.getQuery(Reward.class).include("store").get(id);
        return open(RewardActivity.class, RewardActivity.createIntent(RuntimeEnvironment.getApplication(), reward));
    }

    /**
     * Joins title, expiration, expired and redeemed texts per row, ending each with ';'. For
     * example, a valid reward gives "Beer 0Expires on Jan 1, 2030--;" and a redeemed one gives
     * "Beer 1--Redeemed;", where "-" is the text of an empty field.
     */
    static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            titles.append(text(row, R.id.reward_title)).append(text(row, R.id.reward_expiration))
                    .append(text(row, R.id.reward_expired)).append(text(row, R.id.reward_redeemed)).append(';');
        }
        return titles.toString();
    }

    @Test
    public void rewardListFiltersByExpiredAndRedeemedAndOpensTheReward() throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        String store = store();
        reward(customer, store, 2, "2020-01-01", null);
        String redeemed = reward(customer, store, 1, "2030-01-01", "2024-05-01");
        reward(customer, store, 0, "2030-01-01", null);
        // A reward of another customer at the same store; it must never show up in this user's
        // list.
        reward(create("Customer", new JSONObject()), store, 0, "2030-01-01", null);

        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        // The reward list is reached through CardTest.view with index 2 and only exists once that
        // page has been built, so the test waits for it.
        waitUntil(() -> view(activity, 2, R.id.reward_list) != null);
        RecyclerView list = view(activity, 2, R.id.reward_list);
        String valid = "Beer 0Expires on Jan 1, 2030--;";
        // Valid rewards come first, then redeemed, then expired, and the foreign reward is absent.
        waitUntil(() -> (valid + "Beer 1--Redeemed;Beer 2-Expired-;").equals(titles(list)));
        assertEquals("Bar Sol", text(row(list, 0), R.id.reward_store));
        assertEquals(R.drawable.ic_rw_beer, shadowOf(((ImageView) row(list, 0).findViewById(R.id.reward_image))
                .getDrawable()).getCreatedFromResId());

        // Each filter call toggles one kind: index 0 hides expired and index 1 hides redeemed. The
        // four calls go all → no expired → neither → redeemed only hidden → all again.
        filter(activity, 0);
        waitUntil(() -> (valid + "Beer 1--Redeemed;").equals(titles(list)));
        filter(activity, 1);
        waitUntil(() -> valid.equals(titles(list)));
        filter(activity, 0);
        waitUntil(() -> (valid + "Beer 2-Expired-;").equals(titles(list)));
        filter(activity, 1);
        waitUntil(() -> (valid + "Beer 1--Redeemed;Beer 2-Expired-;").equals(titles(list)));

        // Row 1 is the redeemed reward in the full list, so the intent must carry its id as the
        // "id" extra.
        row(list, 1).performClick();
        Intent opened = nextStarted();
        assertEquals(RewardActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(redeemed, opened.getStringExtra("id"));
    }

    @Test
    public void rewardDetailShowsTheQrCodeAndFieldsAndKeepsThemOnRotation() throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        String id = reward(customer, store(), 0, "2030-01-01", null);
        ActivityController<RewardActivity> controller = detail(id);
        // Two passes: the second runs after controller.recreate(), proving the QR code and fields
        // survive a configuration change.
        for (int turn = 0; turn < 2; turn++) {
            RewardActivity activity = controller.get();
            Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            // Decodes the shown bitmap with ZXing instead of comparing pixels, so any encoding
            // size or margin passes as long as the content is "reward:" plus the id.
            assertEquals("reward:" + id, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
            View root = activity.getWindow().getDecorView();
            assertEquals("Beer 0", text(root, R.id.reward_description));
            assertEquals("Bar Sol", text(root, R.id.store_name));
            assertEquals("Rua B 2", text(root, R.id.store_address));
            assertEquals("Expires on Jan 1, 2030", text(root, R.id.expiration_date));
            assertEquals(View.GONE, root.findViewById(R.id.invalid_view).getVisibility());
            assertEquals(R.drawable.ic_rw_beer, shadowOf(((ImageView) root.findViewById(R.id.reward_icon))
                    .getDrawable()).getCreatedFromResId());
            controller.recreate();
        }
    }

    @Test
    public void rewardDetailShowsNeverExpiresOrTheRedeemedOrExpiredDateOverTheInvalidView() throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        String store = store();
        // Created without expireDate, so the detail must say "Never expires".
        String open = create("Reward", new JSONObject().put("belongsTo", pointer("Customer", customer))
                .put("store", pointer("Store", store)).put("state", 0));
        String[][] cases = {
                {open, "Never expires", "-", "-"},
                {reward(customer, store, 1, "2030-01-01", "2024-05-01"), "-", "Redeemed on May 1, 2024", "-"},
                {reward(customer, store, 2, "2020-01-01", null), "-", "-", "Expired on Jan 1, 2020"}};
        for (String[] c : cases) {
            View root = detail(c[0]).get().getWindow().getDecorView();
            assertEquals(c[1], text(root, R.id.expiration_date));
            assertEquals(c[2], text(root, R.id.reward_redeemed));
            assertEquals(c[3], text(root, R.id.reward_expired));
            View qr = root.findViewById(R.id.qrCode);
            View cover = root.findViewById(R.id.invalid_view);
            // Only a valid reward (one with an expiration text) hides the cover. Redeemed or
            // expired ones show it.
            assertEquals(c[1].equals("-") ? View.VISIBLE : View.GONE, cover.getVisibility());
            if (cover.getVisibility() == View.VISIBLE) {
                // The cover must have the QR code's exact bounds and come later in the same
                // parent, so it is drawn over the code. The positive height rules out two empty
                // views matching trivially.
                assertEquals(new Rect(qr.getLeft(), qr.getTop(), qr.getRight(), qr.getBottom()),
                        new Rect(cover.getLeft(), cover.getTop(), cover.getRight(), cover.getBottom()));
                assertTrue(qr.getHeight() > 0 && cover.getParent() == qr.getParent()
                        && ((ViewGroup) qr.getParent()).indexOfChild(cover) > ((ViewGroup) qr.getParent()).indexOfChild(qr));
            }
        }
    }
}

/*
 * Checks the loyalty card list and card detail screens against rows seeded over REST for a fresh
 * user's Customer. Helpers bind list rows directly, read text views with hidden ones as a dash,
 * tap through the filter dialog and fetch a pager tab's views once its fragment exists. Each test
 * opens a screen, waits for the background loads and compares what is shown with the seeded
 * values.
 */
package com.callazo.carimbaai.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.CarimbaAiActivity;
import com.callazo.carimbaai.R;
import com.parse.ParseQuery;
import com.parse.objects.LoyaltyCard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CardTest extends AppCase {

    static String store(String name) throws Exception {
        // Fills every store field the detail screen shows, so each one can be checked.
        return create("Store", new JSONObject().put("name", name).put("address", "Rua A 1")
                .put("city", "Recife").put("phoneNumber", "+55 81 3333-4444").put("webSite", "cafe.example.com"));
    }

    static String card(String customer, String store, int state, int balance, String expire) throws Exception {
        // requiredStamps is fixed at 10, the grid size that filledStamps expects.
        JSONObject card = new JSONObject().put("belongsTo", pointer("Customer", customer))
                .put("store", pointer("Store", store)).put("state", state).put("stampBalance", balance)
                .put("requiredStamps", 10).put("stampPolicy", "A stamp a coffee")
                .put("rewardDescription", "Free coffee").put("rewardIcon", 5);
        // A null expiry leaves expireDate out; otherwise the day is stored at noon UTC, which
        // keeps the formatted day the same in any time zone within twelve hours of UTC.
        return create("Card", expire == null ? card : card.put("expireDate", date(expire + "T12:00:00.000Z")));
    }

    /** Binds row i of the list as the list does and answers its view. */
    public static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder by hand reads any row, whether or not the RecyclerView has
        // laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    public static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden field reads as a dash, so one string checks both visibility and text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-";
    }

    /** Taps an option of the shown list's filter dialog, then its OK button. */
    public static void filter(AppCompatActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("filter_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // The option index serves as both the position and the id of the clicked item.
        list.performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Shows the tab and answers one of its views once it is there. */
    public static <V extends View> V view(AppCompatActivity activity, int tab, int id) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // FragmentPagerAdapter tags each page with the pager id and position; until that page and
        // its view exist this answers null, which waitUntil can poll.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    static int filledStamps(CardActivity activity) {
        GridLayout grid = activity.findViewById(R.id.stamp_grid);
        assertEquals(10, grid.getChildCount());
        int filled = 0;
        for (int i = 0; i < 10; i++) {
            ImageView stamp = (ImageView) grid.getChildAt(i);
            // A stamp counts as filled when its drawable was made from ic_stamp_mark_o.
            filled += shadowOf(stamp.getDrawable()).getCreatedFromResId() == R.drawable.ic_stamp_mark_o ? 1 : 0;
        }
        return filled;
    }

    @Test
    public void cardListShowsTheCustomersCardsValidFirstHidesExpiredOnFilterAndOpensACard() throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        String store = store("Cafe Azul");
        card(customer, store, 0, 3, "2031-01-01");
        card(customer, store, 1, 5, "2020-01-01");
        card(customer, store, 0, 12, null);
        // This card belongs to another Customer and must not be listed, so only four of the five
        // cards appear.
        card(create("Customer", new JSONObject()), store, 0, 1, "2030-01-01");
        card(customer, store, 0, 7, "2030-01-01");

        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        waitUntil(() -> view(activity, 1, R.id.cardList) != null);
        RecyclerView list = view(activity, 1, R.id.cardList);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Valid cards come first, soonest expiry first, then the card without a date, and the
        // expired card last; a balance above the required stamps is shown as it is.
        String[][] rows = {
                {"7 of 10 stamps", "Expires on Jan 1, 2030", "-"},
                {"3 of 10 stamps", "Expires on Jan 1, 2031", "-"},
                {"12 of 10 stamps", "Never expires", "-"},
                {"5 of 10 stamps", "-", "Expired"}};
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals("Cafe Azul", text(row, R.id.card_title));
            assertEquals("A stamp a coffee", text(row, R.id.card_description));
            assertEquals(rows[i][0], text(row, R.id.stamp_balance));
            assertEquals(rows[i][1], text(row, R.id.expire_date));
            assertEquals(rows[i][2], text(row, R.id.card_expired));
        }

        row(list, 0).performClick();
        // The tapped first row is the card that expires soonest, so the detail shows its balance
        // of 7.
        CardActivity detail = open(CardActivity.class, nextStarted()).get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("Cafe Azul", detail.getTitle());
        assertEquals("Rua A 1, Recife", text(screen, R.id.store_address));
        // The phone number is shown reformatted, while the dial intent below carries the number as
        // stored.
        assertEquals("+55 81 33334444", text(screen, R.id.store_phone));
        assertEquals("cafe.example.com", text(screen, R.id.store_website));
        assertEquals("Free coffee", text(screen, R.id.reward_description));
        assertEquals(R.drawable.ic_rw_coffe_b, shadowOf(((ImageView) detail.findViewById(R.id.reward_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("7/10", text(screen, R.id.stamp_balance));
        assertEquals(7, filledStamps(detail));
        assertEquals("Expires on Jan 1, 2030", text(screen, R.id.expiration_date));
        assertEquals("-", text(screen, R.id.card_expired));
        detail.findViewById(R.id.fab).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+55 81 3333-4444", dial.getDataString());
        detail.findViewById(R.id.store_website).performClick();
        assertEquals("http://cafe.example.com", nextStarted().getDataString());

        // Option 0 hides expired cards: three remain, and the card without a date becomes the last
        // row.
        filter(activity, 0);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Never expires", text(row(list, 2), R.id.expire_date));
    }

    @Test
    public void cardDetailFillsAtMostTenStampsAndShowsNeverExpiresOrTheExpiredMarker() throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        String store = store("Cafe Verde");
        // Twelve stamps against ten required, and an expired card with two stamps.
        String[] ids = {card(customer, store, 0, 12, null), card(customer, store, 1, 2, "2020-01-01")};
        CardActivity[] details = new CardActivity[2];
        for (int i = 0; i < 2; i++) {
            // include fetches the pointed-to Store together with the card instead of a bare
            // pointer.
            LoyaltyCard card = ParseQuery.getQuery(LoyaltyCard.class).include("store").get(ids[i]);
            details[i] = open(CardActivity.class,
                    CardActivity.createIntent(RuntimeEnvironment.getApplication(), card)).get();
        }
        View full = details[0].getWindow().getDecorView();
        assertEquals("12/10", text(full, R.id.stamp_balance));
        // The grid fills at most its ten cells, even though the text shows 12/10.
        assertEquals(10, filledStamps(details[0]));
        assertEquals("Never expires", text(full, R.id.expiration_date));
        assertEquals("-", text(full, R.id.card_expired));
        View expired = details[1].getWindow().getDecorView();
        assertEquals(2, filledStamps(details[1]));
        assertEquals("-", text(expired, R.id.expiration_date));
        assertEquals("Expired", text(expired, R.id.card_expired));
    }

    @Test
    public void userWithoutCustomerSeesTheConnectionError() throws Exception {
        // With the Customer deleted the card list cannot load, and its empty view must show the
        // connection-failed message.
        rest("DELETE", "classes/Customer/" + customerOf(loggedInUser(uniqueEmail(), "secret1")), null);
        CarimbaAiActivity activity = open(CarimbaAiActivity.class, null).get();
        waitUntil(() -> view(activity, 1, R.id.cardList) != null);
        waitUntil(() -> activity.getString(R.string.connection_failed)
                .equals(text(view(activity, 1, R.id.empty_view), R.id.empty_text)));
    }
}

package com.parse;

import static org.junit.Assert.assertEquals;

import com.callazo.carimbaai.AppCase;
import com.callazo.carimbaai.card.CardListAdapter;
import com.parse.objects.Customer;
import com.parse.objects.LoyaltyCard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ParseQueryAdapterTest extends AppCase {
    private final List<String> events = new ArrayList<>();

    /** A card list adapter over the cards of a new customer with the given stamp balances. */
    private CardListAdapter adapter(ParseQuery.CachePolicy policy, int... balances) throws Exception {
        String customer = customerOf(loggedInUser(uniqueEmail(), "secret1"));
        for (int balance : balances) {
            create("Card", new JSONObject().put("belongsTo", pointer("Customer", customer))
                    .put("stampBalance", balance));
        }
        CardListAdapter adapter = new CardListAdapter(RuntimeEnvironment.getApplication());
        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<LoyaltyCard>() {
            public void onLoading(boolean firstPage) {
                events.add(firstPage ? "first" : "next");
            }

            public void onLoaded(List<LoyaltyCard> objects, ParseException e) {
                events.add(e == null ? "" + objects.size() : "error");
            }

            public void onCanceled() {
                events.add("canceled");
            }
        });
        adapter.setQuery(() -> ParseQuery.getQuery(LoyaltyCard.class).setCachePolicy(policy)
                .whereEqualTo("belongsTo", ParseObject.createWithoutData(Customer.class, customer))
                .orderByAscending("stampBalance"));
        return adapter;
    }

    private void waitForEvents(int count) {
        waitUntil(() -> events.size() == count);
    }

    @Test
    public void pagesOfTwentyAppendUntilAShortPageAndReloadReplacesThemFromCacheOrNetwork() throws Exception {
        int[] balances = new int[21];
        for (int i = 0; i < 21; i++) {
            balances[i] = i + 1;
        }
        CardListAdapter adapter = adapter(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK, balances);
        waitForEvents(2);
        assertEquals(20, adapter.getItemCount());
        adapter.loadNextPage();
        waitForEvents(4);
        assertEquals(21, adapter.getItemCount());
        assertEquals(21, adapter.getItem(20).getStampBalance());
        adapter.loadNextPage();
        idleFor(300);
        assertEquals("[first, 20, next, 1]", events.toString());

        // A card that sorts first: the cached first page does not hold it, the forced one does.
        String customer = ((ParseObject) adapter.getItem(0).get("belongsTo")).getObjectId();
        create("Card", new JSONObject().put("belongsTo", pointer("Customer", customer)).put("stampBalance", 0));
        adapter.loadObjects();
        waitForEvents(6);
        assertEquals(20, adapter.getItemCount());
        assertEquals(1, adapter.getItem(0).getStampBalance());
        adapter.forceUpdate();
        adapter.loadObjects();
        waitForEvents(8);
        assertEquals(0, adapter.getItem(0).getStampBalance());
        assertEquals("[first, 20, next, 1, first, 20, first, 20]", events.toString());
    }

    @Test
    public void aLoadOvertakenByANewerLoadOrByClearIsDroppedAsCanceled() throws Exception {
        CardListAdapter adapter = adapter(ParseQuery.CachePolicy.IGNORE_CACHE, 1);
        adapter.loadObjects();
        waitForEvents(4);
        assertEquals("[first, canceled, first, 1]", events.toString());
        adapter.loadObjects();
        adapter.clear();
        adapter.clear();
        idleFor(1000);
        assertEquals("[first, canceled, first, 1, first, canceled]", events.toString());
        assertEquals(0, adapter.getItemCount());
    }
}

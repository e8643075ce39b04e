/*
 * Maps the Customer class and keeps the signed-in user's customer in a static field.
 * retrieveCurrentCustomer clears that field, queries the first Customer whose belongsTo is the
 * user and stores it on success. getCurrentCustomer is therefore null until the background query
 * succeeds. The phone number getter and setter work on the fetched object, and saving is left to
 * the caller.
 */
package com.parse.objects;

import com.callazo.carimbaai.c.Logger;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * The customer record of a user (belongsTo the _User). The current user's one is kept once
 * retrieved.
 */
@ParseClassName("Customer")
public class Customer extends ParseObject {

    private static Customer currentCustomer;

    /**
     * The customer from the last successful retrieveCurrentCustomer, or null.
     */
    public static Customer getCurrentCustomer() {
        return currentCustomer;
    }

    public static void retrieveCurrentCustomer(ParseUser user) {
        retrieveCurrentCustomer(user, null);
    }

    /**
     * Fetches the user's customer in the background and keeps it for getCurrentCustomer. The
     * previous user's customer is dropped at once. The callback, if any, gets the result.
     */
    public static void retrieveCurrentCustomer(ParseUser user, final GetCallback<Customer> callback) {
        // Cleared before the query, so a previous user's customer is never returned while this one
        // loads or after it fails.
        currentCustomer = null;
        ParseQuery<Customer> query = ParseQuery.getQuery(Customer.class);
        query.whereEqualTo("belongsTo", user);
        query.getFirstInBackground(new GetCallback<Customer>() {
            @Override
            public void done(Customer customer, ParseException e) {
                // No matching row comes back as a null customer with an error, which is only
                // logged; the callback still gets both.
                if (customer != null) {
                    currentCustomer = customer;
                } else {
                    Logger.warn(Customer.class, e, "Failed to retrieve the current customer");
                }
                if (callback != null) {
                    callback.done(customer, e);
                }
            }
        });
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public void setPhoneNumber(String phoneNumber) {
        put("phoneNumber", phoneNumber);
    }
}

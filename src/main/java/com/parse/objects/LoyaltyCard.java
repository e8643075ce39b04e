/*
 * Wraps a row of the backend class Card, whose name differs from the Java one. Card fields come
 * straight from the row, while each store getter looks up the store pointer anew and reads from
 * it.
 */
package com.parse.objects;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 * A customer's loyalty card at a store. The store getters read the Store that the card query
 * includes.
 */
@ParseClassName("Card")
public class LoyaltyCard extends ParseObject {

    private Store getStore() {
        return (Store) getParseObject("store");
    }

    public String getStoreName() {
        return getStore().getName();
    }

    /**
     * The address followed by the city, when there is one.
     */
    public String getStoreFullAddress() {
        Store store = getStore();
        String city = store.getCity();
        // Example: address A and city C give "A, C"; a null or empty city gives A alone.
        return TextUtils.isEmpty(city) ? store.getAddress() : store.getAddress() + ", " + city;
    }

    public String getStoreWebSite() {
        return getStore().getWebSite();
    }

    public String getStorePhone() {
        return getStore().getPhoneNumber();
    }

    public String getStoreCoverImage() {
        return getStore().getCoverImageUrl();
    }

    public String getStoreLogoImage() {
        return getStore().getLogoImageUrl();
    }

    public String getStampPolicy() {
        return getString("stampPolicy");
    }

    public String getRewardDescription() {
        return getString("rewardDescription");
    }

    public int getRewardIcon() {
        return getInt("rewardIcon");
    }

    public Date getExpireDate() {
        return getDate("expireDate");
    }

    public int getStampBalance() {
        return getInt("stampBalance");
    }

    public int getRequiredStamps() {
        return getInt("requiredStamps");
    }

    /**
     * Only state 0 is a valid card.
     */
    public boolean isExpired() {
        // Any non-zero state, such as 1, counts as expired. An unset state reads as 0 through
        // getInt and so counts as valid.
        return getInt("state") != 0;
    }
}

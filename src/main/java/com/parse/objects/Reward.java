/*
 * Wraps a Reward row: its own description, icon, state and dates, plus the included Store.
 */
package com.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

/**
 * A reward a customer earned at a store. state 0: valid, 1: redeemed, 2: expired.
 */
@ParseClassName("Reward")
public class Reward extends ParseObject {

    /**
     * The Store that the reward query includes.
     */
    public Store getStore() {
        return (Store) getParseObject("store");
    }

    public String getStoreName() {
        Store store = getStore();
        // Returns null when the row has no store pointer.
        return store == null ? null : store.getName();
    }

    public String getRewardDescription() {
        return getString("rewardDescription");
    }

    public int getRewardIcon() {
        return getInt("rewardIcon");
    }

    public int getState() {
        // Read through getInt, so an unset state is 0, the valid state.
        return getInt("state");
    }

    public Date getExpireDate() {
        return getDate("expireDate");
    }

    public Date getRedeemDate() {
        return getDate("redeemDate");
    }
}

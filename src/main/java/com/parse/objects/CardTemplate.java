/*
 * Gives read access to a CardTemplate row, exposing the reward's description and its icon number,
 * which is stored as an int field.
 */
package com.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The reward that a store's cards give; it belongsTo the Store.
 */
@ParseClassName("CardTemplate")
public class CardTemplate extends ParseObject {

    public String getRewardDescription() {
        return getString("rewardDescription");
    }

    public int getRewardIcon() {
        return getInt("rewardIcon");
    }
}

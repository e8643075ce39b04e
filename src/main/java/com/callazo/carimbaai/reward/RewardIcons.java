/*
 * Maps a stored reward icon index to a drawable resource. ICONS and ICONS_B are parallel tables
 * with the same indexes, and index 0 is the default entry. Both lookups fall back to the default
 * when the index lies outside the table.
 */
package com.callazo.carimbaai.reward;

import com.callazo.carimbaai.R;

public class RewardIcons {

    public static final int[] ICONS = {
            R.drawable.ic_rw_default,
            R.drawable.ic_rw_ball,
            R.drawable.ic_rw_barber_shop,
            R.drawable.ic_rw_beer,
            R.drawable.ic_rw_cake,
            R.drawable.ic_rw_coffe,
            R.drawable.ic_rw_discount,
            R.drawable.ic_rw_hamburger,
            R.drawable.ic_rw_hotdog,
            R.drawable.ic_rw_ice_cream,
            R.drawable.ic_rw_meal,
            R.drawable.ic_rw_shopping_bag,
            R.drawable.ic_rw_soda,
            R.drawable.ic_rw_sushi,
            R.drawable.ic_rw_ticket};

    public static final int[] ICONS_B = {
            R.drawable.ic_rw_default_b,
            R.drawable.ic_rw_ball_b,
            R.drawable.ic_rw_barber_shop_b,
            R.drawable.ic_rw_beer_b,
            R.drawable.ic_rw_cake_b,
            R.drawable.ic_rw_coffe_b,
            R.drawable.ic_rw_discount_b,
            R.drawable.ic_rw_hamburger_b,
            R.drawable.ic_rw_hotdog_b,
            R.drawable.ic_rw_ice_cream_b,
            R.drawable.ic_rw_meal_b,
            R.drawable.ic_rw_shopping_bag_b,
            R.drawable.ic_rw_soda_b,
            R.drawable.ic_rw_sushi_b,
            R.drawable.ic_rw_ticket_b};

    /**
     * For example, position 3 gives ic_rw_beer, while -1 or 15 give ic_rw_default, because the
     * table holds 15 entries, indexed 0 to 14.
     */
    public static int getIconRes(int position) {
        int res = R.drawable.ic_rw_default;
        if (position >= 0 && position < ICONS.length) {
            res = ICONS[position];
        }
        return res;
    }

    /**
     * This applies the same bounds rule to ICONS_B, and its fallback is the default drawable of
     * that table.
     */
    public static int getIconResB(int position) {
        int res = R.drawable.ic_rw_default_b;
        if (position >= 0 && position < ICONS_B.length) {
            res = ICONS_B[position];
        }
        return res;
    }
}

/*
 * Holds the coins type, count and total that parseUserData copies key by key from a coins_status
 * object. Values missing from a response keep their previous numbers, and a new bean starts at
 * zero.
 */
package com.quavimex.android.bean.profile;

import com.quavimex.android.bean.BaseBean;

public class CoinsStatusBean extends BaseBean {

    private int coins_type;
    private int coins_count;
    private int all_coins;

    public int getCoins_type() {
        return coins_type;
    }

    public void setCoins_type(int coins_type) {
        this.coins_type = coins_type;
    }

    public int getCoins_count() {
        return coins_count;
    }

    public void setCoins_count(int coins_count) {
        this.coins_count = coins_count;
    }

    public int getAll_coins() {
        return all_coins;
    }

    public void setAll_coins(int all_coins) {
        this.all_coins = all_coins;
    }
}

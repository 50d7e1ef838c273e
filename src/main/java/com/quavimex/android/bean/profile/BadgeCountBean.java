/*
 * Holds three new-item counters that parseUserData copies from the badge_count object of a profile
 * response, each only when its key is present. Keys missing from a response keep their earlier
 * counts, and a fresh bean starts all three at zero.
 */
package com.quavimex.android.bean.profile;

import com.quavimex.android.bean.BaseBean;

public class BadgeCountBean extends BaseBean {

    private int new_viewed_me_cnt;
    private int new_match_cnt;
    private int new_liked_me_cnt;

    public int getNew_viewed_me_cnt() {
        return new_viewed_me_cnt;
    }

    public void setNew_viewed_me_cnt(int new_viewed_me_cnt) {
        this.new_viewed_me_cnt = new_viewed_me_cnt;
    }

    public int getNew_match_cnt() {
        return new_match_cnt;
    }

    public void setNew_match_cnt(int new_match_cnt) {
        this.new_match_cnt = new_match_cnt;
    }

    public int getNew_liked_me_cnt() {
        return new_liked_me_cnt;
    }

    public void setNew_liked_me_cnt(int new_liked_me_cnt) {
        this.new_liked_me_cnt = new_liked_me_cnt;
    }
}

/*
 * Carries a user id and whether that user was matched (true) or skipped (false).
 */
package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     用户match、skip操作
 */

public class MatchSkipUserEvent {

    public String userid;
    public boolean matched;

    public MatchSkipUserEvent(String userid, boolean matched) {
        this.userid = userid;
        this.matched = matched;
    }
}

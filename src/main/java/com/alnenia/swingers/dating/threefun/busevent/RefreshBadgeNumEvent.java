/*
 * Pairs a tab position with the badge number to show on it.
 */
package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     通知 tab的红点
 */

public class RefreshBadgeNumEvent {

    public int position;
    public int badgenum;

    public RefreshBadgeNumEvent(int position, int badgenum) {
        this.position = position;
        this.badgenum = badgenum;
    }
}

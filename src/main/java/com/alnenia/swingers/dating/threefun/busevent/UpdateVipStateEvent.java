/*
 * Holds a VIP flag from the constructor in a private field without accessors.
 */
package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     更新Vip状态的事件
 */

public class UpdateVipStateEvent {

    private boolean isvip;
    public UpdateVipStateEvent(boolean isvip) {
        this.isvip = isvip;
    }
}

/*
 * Carries an int type that defaults to 0 and is replaced by the constructor argument.
 */
package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     首页刷新事件
 */

public class ProspectsRefreshEvent {

     public int type = 0;

    public ProspectsRefreshEvent(int type) {
        this.type = type;
    }
}

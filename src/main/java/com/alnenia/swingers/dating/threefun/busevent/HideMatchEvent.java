/*
 * Carries one boolean, hide, fixed when the event is constructed.
 */
package com.alnenia.swingers.dating.threefun.busevent;

public class HideMatchEvent {


    public boolean hide;

    public HideMatchEvent(boolean hide) {
        this.hide = hide;
    }
}

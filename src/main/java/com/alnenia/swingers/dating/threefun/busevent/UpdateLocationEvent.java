/*
 * Carries only a replacement text string, set once when constructed.
 */
package com.alnenia.swingers.dating.threefun.busevent;

public class UpdateLocationEvent {

    public String updateText;

    public UpdateLocationEvent(String updateText) {
        this.updateText = updateText;
    }
}

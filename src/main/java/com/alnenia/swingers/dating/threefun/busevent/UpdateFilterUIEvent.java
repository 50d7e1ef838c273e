/*
 * Carries an int type and a replacement text; the three static constants are the values expected
 * in type.
 */
package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     更新搜索筛选UI
 */

public class UpdateFilterUIEvent {

    public static final int location = 0;
    public static final int distance = 1;
    public static final int lookingfor = 2;

    /**
     * Holds location, distance or lookingfor; the constructor stores any int without checking it.
     */
    public int type;
    public String updateText;

    public UpdateFilterUIEvent(int type, String updateText) {
        this.type = type;
        this.updateText = updateText;
    }
}

package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     隐身状态改变事件
 */

public class HideProfileChangeEvent {

}

package com.alnenia.swingers.dating.threefun.busevent;

/**
 * @描述:     重新搜索
 */

public class ReSearchEvent {

}

/*
 * Has no fields or methods; the type of the instance itself is its whole payload.
 */
package com.alnenia.swingers.dating.threefun.busevent;

public class UpdateMineUIEvent {

}

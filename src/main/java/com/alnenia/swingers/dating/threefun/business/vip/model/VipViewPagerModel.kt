package com.alnenia.swingers.dating.threefun.business.vip.model

/**
 * One page of the VIP banner: a title, its picture and a line under it.
 */
data class VipViewPagerModel(val title: String, val imgId: Int, var desc: String)

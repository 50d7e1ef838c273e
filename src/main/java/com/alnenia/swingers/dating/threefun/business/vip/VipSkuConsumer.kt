/*
 * Takes the listing that getVipService delivers on the main thread and applies it to VipFragment.
 * It keeps the listing for the trial button, puts the price into the first page, and rebuilds and
 * restarts the banner.
 */
package com.alnenia.swingers.dating.threefun.business.vip

import com.anjlab.android.iab.v3.SkuDetails
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.alnenia.swingers.dating.threefun.R

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fragment_vip.view.*

internal class VipSkuConsumer(private val fragment: VipFragment) : Consumer<SkuDetails> {


    override fun accept(sku: SkuDetails) {
        fragment.subscriptionSkuDetail = sku
        // The first page's description holds the placeholder for the price
        fragment.datas[0].apply {
            // Fills the description's format placeholder with the listing's price text.
            desc = String.format(desc, sku.priceText)
        }
        fragment.convenientBanner.setPages(object : CBViewHolderCreator<Any> {
            override fun createHolder(): VipFragment.VipHolderView {
                return fragment.VipHolderView()
            }
        }, fragment.datas)
        // Auto-advances the pages every 4000 ms.
        fragment.convenientBanner.startTurning(4000)
        // Reselects the page requested through newInstance.
        fragment.convenientBanner.setcurrentitem(fragment.position)
        fragment.view?.free_trial?.setText(R.string.start_3_day_free_trial)
        fragment.dismissLoadingDialog()
    }
}

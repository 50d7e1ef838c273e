/*
 * Shows a paged banner of six premium features and a trial button that starts a subscription
 * purchase. The page to open arrives through newInstance's arguments and is read in onCreate. init
 * builds the pages and then calls getVipService, which refreshes and re-verifies purchases off the
 * main thread and fetches the subscription listing. VipSkuConsumer receives that listing, stores
 * it in subscriptionSkuDetail and rebuilds the banner. Until the listing arrives, tapping the
 * button retries the fetch instead of subscribing.
 */
package com.alnenia.swingers.dating.threefun.business.vip

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.anjlab.android.iab.v3.SkuDetails
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.activitys.MainActivity
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindView
import com.alnenia.swingers.dating.threefun.business.vip.model.VipViewPagerModel
import com.alnenia.swingers.dating.threefun.constant.AppConstant

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_vip.*
import kotlinx.android.synthetic.main.fragment_vip.view.*

class VipFragment : KFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_vip
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the starting page and onCreate reads it back.
         */
        val KEY_POSITION = "position"

        fun newInstance(position: Int): VipFragment {
            val fragment = VipFragment()
            val bundle = Bundle().apply {
                putInt(KEY_POSITION, position)
            }
            fragment.arguments = bundle
            return fragment
        }
    }


    internal val convenientBanner: ConvenientBanner<VipViewPagerModel> by bindView(R.id.convenientBanner)
    var position: Int = 0
    // Built in init before getVipService runs, so it exists by the time VipSkuConsumer rewrites
    // the first entry's desc with the price.
    internal lateinit var datas: List<VipViewPagerModel>
    // Null until VipSkuConsumer stores the fetched listing; the button's click handler chooses
    // between subscribing and refetching on this value.
    internal var subscriptionSkuDetail: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to page 0 when the fragment was created without arguments.
        position = arguments?.getInt(KEY_POSITION, 0) ?: 0
    }

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.app_vip)
        datas = mutableListOf(
                VipViewPagerModel(getString(R.string.get_full_access_for_3_days_for_free), R.mipmap.upgrade_free_3days, getString(R.string.after_your_free_trial_end)),
                VipViewPagerModel(getString(R.string.all_premium_accesses_are_included), R.mipmap.upgrade_message, getString(R.string.instantly_chat_with_anyone_without_any_limitation)),
                VipViewPagerModel(getString(R.string.unlimited_likes), R.mipmap.upgrade_limitless, getString(R.string.like_profile_as_much_as_you_want)),
                VipViewPagerModel(getString(R.string.boost_your_profile), R.mipmap.upgrade_boostprofile, getString(R.string.be_shown_2x_more_views)),
                VipViewPagerModel(getString(R.string.passport_to_search_other_city), R.mipmap.icon_airplane3, getString(R.string.search_by_different_location)),
                VipViewPagerModel(getString(R.string.You_can_choose_to_hide_profile), R.mipmap.icon_hiddenprofile4, getString(R.string.upgrade_only_people_like_can_see_you))
        )
        // The indicator's dot count must match the page count, here 6.
        circleindicator.setItemsnumber(datas.size)
        convenientBanner.setPages(object : CBViewHolderCreator<Any> {
            override fun createHolder(): Holder<VipViewPagerModel> {
                return VipHolderView()
            }
        }, datas)
        // Lets the dot indicator follow swipes between pages.
        convenientBanner.setOnPageChangeListener(circleindicator.onPageChangeListener)
        convenientBanner.setcurrentitem(position)
        free_trial.setOnClickListener {
            // also returns the non-null listing, so the elvis branch runs only when
            // subscriptionSkuDetail is null and retries the fetch instead of subscribing.
            subscriptionSkuDetail?.also {
                val activity = activity as MainActivity
                val billingProcessor = activity.billingProcessor
                // Subscribing needs an initialized processor that supports subscription updates;
                // otherwise the user only sees a toast.
                if (billingProcessor !== null
                        && billingProcessor.isInitialized
                        && billingProcessor.isSubscriptionUpdateSupported) {
                    billingProcessor.subscribe(activity, it.productId)
                } else {
                    toast("Play Market is unavailable or is deprecated and doesn't support in-app billing")
                }
            } ?: getVipService()
        }
        getVipService()
    }

    // Does nothing while the billing processor is not initialized, so neither the dialog nor the
    // fetch starts. Otherwise the chain runs on an io thread and refreshes owned purchases. It
    // then passes any existing transaction for the old and current product ids to
    // MainActivity.verifyOrder and returns the listing for AppConstant.productId. The result is
    // delivered on the main thread to VipSkuConsumer, which dismisses the loading dialog.
    private fun getVipService() {
        if ((activity as MainActivity).billingProcessor.isInitialized) {
            showLoadingDialog()
            compositedisposable.add(Flowable.just(AppConstant.productId)
                    .map { productId ->
                        val billingProcessor = (activity as MainActivity).billingProcessor
                        billingProcessor.loadOwnedPurchasesFromGoogle()
                        // Re-verify any existing subscription before loading the listing
                        val oldsubscribe = billingProcessor.getSubscriptionTransactionDetails(AppConstant.oldProductId)
                        oldsubscribe?.also {
                            (activity as MainActivity).verifyOrder(it, true)
                        }
                        val singleSubscribe = billingProcessor.getSubscriptionTransactionDetails(AppConstant.productId)
                        singleSubscribe?.also {
                            (activity as MainActivity).verifyOrder(it, true)
                        }
                        billingProcessor.getSubscriptionListingDetails(productId)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(VipSkuConsumer(this@VipFragment), Consumer<Throwable> {
                        // On error the button shows a network error message; the safe calls skip
                        // this if the view is already gone.
                        view?.free_trial?.setText(R.string.network_error)
                        dismissLoadingDialog()
                    }))
        }
    }

    override fun onDestroyView() {
        // Disposing the pending fetch keeps a late listing or error from reaching views that no
        // longer exist.
        compositedisposable.clear()
        super.onDestroyView()
    }
    private val compositedisposable = CompositeDisposable()

    // Inner so that VipSkuConsumer can create holders through the fragment instance. createView
    // inflates one page and caches its three views, and UpdateUI then fills them from the page
    // model, so createView must run first.
    inner class VipHolderView : Holder<VipViewPagerModel> {
        private lateinit var title: TextView
        private lateinit var message: TextView
        private lateinit var image: ImageView
        override fun createView(context: Context?): View {
            val view = LayoutInflater.from(context).inflate(R.layout.item_vip, null)
            title = view.findViewById(R.id.tv_title)
            message = view.findViewById(R.id.tv_message)
            image = view.findViewById(R.id.iv_res)
            return view
        }

        override fun UpdateUI(context: Context?, position: Int, data: VipViewPagerModel) {
            title.setText(data.title)
            message.setText(data.desc)
            image.setImageResource(data.imgId)
        }

    }
}

/*
 * Gets one location fix for each round of waiting callers, keeps it, notifies them, then
 * reverse-geocodes it and sends it to the server for a logged-in user. getLocation merges the
 * provider's last known fix with a short burst of high-accuracy updates, keeps the first fix under
 * 1000 m accuracy, and switches to the AMap stream on timeout or error. A success stores
 * mCurrentLocation and the cached coordinates, and sends a coordinate-only update. It then
 * notifies and clears the listeners, and starts getGPSAdressInfo, which sends a second update that
 * can carry city, state and country. Listeners are one-shot: each notification empties the list,
 * so callers must register again for a newer fix.
 */
package com.alnenia.swingers.dating.threefun.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.amap.api.location.AMapLocation
import com.flurry.android.FlurryAgent
import com.google.android.gms.location.LocationRequest
import com.quavimex.android.app.App
import com.quavimex.android.app.UserDataManager
import com.orhanobut.logger.Logger
import com.alnenia.swingers.dating.threefun.api.CustomCallBack
import com.alnenia.swingers.dating.threefun.api.RestClient
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.location.OnGetLocationListener
import com.alnenia.swingers.dating.threefun.location.amap.AmapObservable
import com.alnenia.swingers.dating.threefun.location.geocode.FallbackReverseGeocodeObservable
import com.alnenia.swingers.dating.threefun.location.model.LocationGeocodeBean
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration
import retrofit2.Call

class KLocationManager {
    companion object {
        private var created: KLocationManager? = null

        /**
         * Created under a lock, so every caller shares the same listeners, cached location and
         * subscriptions. One created before a location permission was granted is created again
         * once a permission is held.
         */
        val instance: KLocationManager
            @Synchronized get() {
                // Both a null instance and an instance whose provider is null lead here, so while
                // no permission is held every access builds a fresh object, and listeners
                // registered on an earlier one are not in the new list.
                if (created?.locationProvider == null) created = KLocationManager()
                return created!!
            }
    }

    private var locationProvider: ReactiveLocationProvider? = null
    private var lastKnownLocationObservable: Observable<Location>? = null
    private var locationUpdatesObservable: Observable<Location>? = null
    private var amapObservable: Observable<AMapLocation>? = null
    /**
     * Callers still waiting for a result; emptied after every success or error notification.
     */
    private val listeners = ArrayList<OnGetLocationListener>()
    private val TAG = "KLocationManager"
    private lateinit var cachesp: SharedPreferences
    /**
     * Last fix delivered by getLocation; given to new listeners at once and used in place of an
     * error.
     */
    internal var mCurrentLocation: Location? = null
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * Each request disposes the previous one held here, so at most one GPS request and one address
     * lookup run at a time.
     */
    private var getGpsDisposable: Disposable? = null
    private var getAddressDisposable: Disposable? = null

    init {
        // The provider, observables and cache are set up only if a location permission is held
        // when the instance is created. Without one, the companion creates it again later.
        if (checkLocationPermission(App.getInstance())) {
            cachesp = AppConstant.SPNAME_CACHE.getSharedPreference()

            locationProvider = ReactiveLocationProvider(App.getInstance(),
                    ReactiveLocationProviderConfiguration.builder()
                            .setRetryOnConnectionSuspended(true)
                            .build())

            lastKnownLocationObservable = locationProvider!!.lastKnownLocation
                    .map { l ->
                        Logger.d("KLocationManager lastKnownLocation %s", l)
                        l
                    }

            // Asks for at most five high-accuracy fixes spaced 100 ms apart, with the request
            // expiring after 5 seconds and a 5-second maximum wait.
            val request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(5000)
                    .setExpirationDuration(TimeUnit.SECONDS.toMillis(5))
                    .setNumUpdates(5)
                    .setInterval(100)
            locationUpdatesObservable = locationProvider!!.getUpdatedLocation(request)
                    .map { l ->
                        Logger.d("KLocationManager locationUpdatesObservable %s", l)
                        l
                    }
            // Used only as the fallback stream in getLocation.
            amapObservable = AmapObservable.createAmapObservable(App.getInstance())
                    .map { l ->
                        Logger.d("KLocationManager amapObservable %s", l)
                        l
                    }
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * Prefers the most accurate fix newer than ten minutes; with none that recent, it takes the
     * newest older fix. Example: GPS fix 2 min old at 30 m and network fix 1 min old at 500 m
     * gives the GPS fix; fixes 20 and 30 min old give the 20-min one.
     */
    @SuppressLint("MissingPermission") private fun getLastKnownLocation(): Location? {
        // Ten minutes is 600,000 ms.
        val limit = System.currentTimeMillis() - (10 * 60 * 1000).toLong()
        var time = 0L
        var acc = Float.MAX_VALUE
        var location: Location? = null

        val lm = App.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val matchingProviders = lm.allProviders

        for (provider in matchingProviders) {
            val l = lm.getLastKnownLocation(provider) ?: continue
            val lAcc = l.accuracy
            val lTime = l.time
            if ((lTime > limit && lAcc < acc)) {
                acc = lAcc
                time = lTime
                location = l
            } else if (lTime < limit && acc == Float.MAX_VALUE && lTime > time) {
                time = lTime
                location = l
            }
        }
        return location
    }

    /**
     * Inside, this is smart-cast to a non-null Disposable and a member beats an extension, so the
     * call reaches Disposable.dispose and does not recurse; null and already-disposed values are
     * skipped.
     */
    private fun Disposable?.dispose() {
        if (this != null && !isDisposed) {
            this.dispose()
        }
    }

    fun getLocation(listener: OnGetLocationListener) {
        // A listener already waiting gets no second callback and starts no new request.
        if (listeners.contains(listener)) return
        listeners.add(listener)
        // With a cached fix, every pending listener is served and the list emptied here, yet the
        // request below still runs for listeners added later.
        mCurrentLocation?.let { callListenerSuccess(it) }

        getGpsDisposable.dispose()
        // A fix at 1500 m accuracy is dropped and one at 40 m passes. If nothing passes within 8
        // seconds, or a stream fails, the resulting error switches the chain to the AMap stream.
        getGpsDisposable = Observable.merge(lastKnownLocationObservable, locationUpdatesObservable)
                .filter { l -> l.accuracy < 1000 }
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .firstElement()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(amapObservable)
                .subscribe({ l ->
                    updateUserGPS(l, null)
                    FlurryAgent.logEvent("get_location_success", mapOf("location" to l.toString()))
                    FlurryAgent.setLocation(l.latitude.toFloat(), l.longitude.toFloat())

                    // Stored before the listeners run, so callListenerError can later hand this
                    // fix out instead of an error.
                    mCurrentLocation = l

                    cachesp.edit {
                        putString(AppConstant.SPKEY_LATITUDE, l.latitude.toString())
                        putString(AppConstant.SPKEY_LONGITUDE, l.longitude.toString())
                    }

                    // Listeners always run on the main thread, posted through mHandler when this
                    // callback runs elsewhere.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        mHandler.post {
                            callListenerSuccess(l)
                        }
                    } else {
                        callListenerSuccess(l)
                    }
                    // The geocoding result leads to a second server update, this time with address
                    // fields.
                    getGPSAdressInfo(l)
                    Logger.d(l)
                }, { e ->
                    FlurryAgent.logEvent("get_location_fail", mapOf("message" to e.toString()))
                    // Same main-thread rule as for success; callListenerError still gives a cached
                    // fix rather than the error when one exists.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        mHandler.post { callListenerError(e) }
                    } else {
                        callListenerError(e)
                    }
                    Logger.d(e.toString())
                })
    }

    /**
     * Does nothing for null. Both outcomes send mCurrentLocation, not the argument, so a newer fix
     * stored in the meantime is what reaches the server.
     */
    internal fun getGPSAdressInfo(location: Location?) {
        location?.let { l ->
            getAddressDisposable.dispose()
            getAddressDisposable = getAddressFromLocation(l.latitude, l.longitude)
                    .subscribe({ address ->
                        updateUserGPS(mCurrentLocation, address)
                        Logger.d("getUserAddress_S==>%s, %s", mCurrentLocation, address)
                    }, { e ->
                        FlurryAgent.logEvent("get_addressinfo_fail", mapOf("message" to e.toString()))
                        updateUserGPS(mCurrentLocation, null)
                        Logger.e(e,"getUserAddress_F==>")
                    })
        }
    }

    /**
     * Runs only for a logged-in user with a non-null location; coordinates go into the shared user
     * data and the request as strings.
     */
    internal fun updateUserGPS(location: Location?, address: LocationGeocodeBean?) {
        if (UserDataManager.getInstance().isLogin && location != null) {
            val params = HashMap<String, String>()

            var userData = UserDataManager.getInstance().userData
            userData.latitude = location.latitude.toString()
            userData.longitude = location.longitude.toString()

            params["latitude"] = location.latitude.toString()
            params["longitude"] = location.longitude.toString()

            // Only non-empty geocode fields overwrite user data, and the request takes the user
            // data values. Example: locality "" and adminArea "Ontario" keep the previous city but
            // set state to "Ontario".
            if (null != address && address.hasResult()) {
                if (!TextUtils.isEmpty(address.locality)) {
                    userData.city = address.locality
                }
                if (!TextUtils.isEmpty(address.adminArea)) {
                    userData.state = address.adminArea
                }
                if (!TextUtils.isEmpty(address.countryCode)) {
                    userData.country = address.countryCode
                }
                params["city"] = userData.city
                params["state"] = userData.state
                params["country"] = userData.country

                val editor = cachesp.edit()
                editor.putString(AppConstant.SPKEY_CITY, userData.city)
                editor.putString(AppConstant.SPKEY_COUNTRY, userData.country)
                editor.putString(AppConstant.SPKEY_PROVINCE, userData.state)
                // commit writes synchronously on the calling thread, which is the main thread for
                // these callers.
                editor.commit()
            }
            // The result is only logged to Flurry; a failed update is not retried.
            RestClient.instance.updateLocation(params).enqueue(object : CustomCallBack() {
                override fun onError(code: Int, errorMessage: String) {
                    FlurryAgent.logEvent("update_location_fail", mapOf("message" to errorMessage))
                }

                override fun onSuccess(call: Call<String>, respone: String) {
                    val addressStr = address?.toString() ?: ""
                    FlurryAgent.logEvent("update_location_success", mapOf("location" to location.toString(), "address" to addressStr))
                }

            })
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun checkLocationPermission(context: Context): Boolean {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun mapLocationToAddress(lat: Double, lng: Double): Observable<List<Address>> {
        return FallbackReverseGeocodeObservable.createObservable(App.getInstance(), lat, lng, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Only the first address is used; a null or empty list gives an empty LocationGeocodeBean,
     * which updateUserGPS skips through hasResult.
     */
    fun getAddressFromLocation(lat: Double, lng: Double): Observable<LocationGeocodeBean> {
        return FallbackReverseGeocodeObservable.createObservable(App.getInstance(), lat, lng, false)
                .map { addressList ->
                    if (!CollectionUtil.isNullOrEmpty(addressList)) {
                        val address = addressList[0]
                        // Drop the " Sheng" (province) and " Shi" (city) suffixes
                        var adminArea = address.adminArea
                        if (adminArea != null && adminArea.endsWith(" Sheng")) {
                            // Example: "Guangdong Sheng" has 15 characters, so substring(0, 9)
                            // leaves "Guangdong".
                            adminArea = adminArea.substring(0, adminArea.length - " Sheng".length)
                        }
                        var locality = address.locality
                        if (locality != null && locality.endsWith(" Shi")) {
                            // Example: "Shenzhen Shi" has 12 characters, so substring(0, 8) leaves
                            // "Shenzhen".
                            locality = locality.substring(0, locality.length - " Shi".length)
                        }
                        LocationGeocodeBean(address.countryCode, adminArea, locality)
                    } else {
                        LocationGeocodeBean()
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Each pending listener gets exactly one callback per registration, then the list is emptied.
     */
    internal fun callListenerSuccess(location: Location) {
        listeners.forEach { listener ->
            listener.onSuccess(location)
        }
        listeners.clear()
    }

    /**
     * A listener gets onError only when no fix has ever been stored; otherwise it receives the
     * last good fix as a success.
     */
    internal fun callListenerError(e: Throwable) {
        listeners.forEach { listener ->
            mCurrentLocation?.let {
                listener.onSuccess(it)
            } ?: listener.onError(e)
        }
        listeners.clear()
    }

}

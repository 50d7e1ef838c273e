/*
 * Lets the user pick a match-filter location by panning a map, then saves that choice for the
 * filter screen when the view is torn down. Once location permission is granted, the map loads
 * after a 300 ms delay. When it is ready, the map is configured and centred on the device
 * location, or on saved coordinates if that lookup fails. Each time the camera settles, its target
 * is reverse-geocoded to fill `latLng` and `locationStr` and update the label. `onDestroyView`
 * turns those two fields into stored preferences, or fallbacks, and posts an RxBus update.
 */
package com.alnenia.swingers.dating.threefun.business.match

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.hwangjr.rxbus.RxBus
import com.quavimex.android.extension.setVisible
import com.alnenia.swingers.dating.threefun.R
import com.alnenia.swingers.dating.threefun.base.KFragment
import com.alnenia.swingers.dating.threefun.busevent.UpdateLocationEvent
import com.alnenia.swingers.dating.threefun.constant.AppConstant
import com.alnenia.swingers.dating.threefun.extension.edit
import com.alnenia.swingers.dating.threefun.extension.getSharedPreference
import com.alnenia.swingers.dating.threefun.location.OnGetLocationListener
import com.alnenia.swingers.dating.threefun.manager.KLocationManager
import com.alnenia.swingers.dating.threefun.utils.CollectionUtil
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_choose_map_location.view.*
import java.util.concurrent.TimeUnit

class ChooseMapLocationFragment : KFragment(), OnMapReadyCallback {

    override fun getLayoutId() = R.layout.fragment_choose_map_location
    private var mMap: GoogleMap? = null
    private val DEFAULT_ZOOM = 15f
    /**
     * Last camera target, set each time the camera goes idle; null until the first idle callback,
     * and `onDestroyView` saves coordinates only when it is non-null.
     */
    internal var latLng: LatLng? = null
    /**
     * Empty until a geocoding result supplies a locality or admin area; an empty value at teardown
     * selects the fallback path in `onDestroyView`.
     */
    internal var locationStr = ""
    /**
     * Holds the delayed map load and every geocoding subscription so `onDestroyView` can cancel
     * them before the view goes away; once disposed, a `CompositeDisposable` disposes anything
     * added later straight away.
     */
    internal val compositedisposable = CompositeDisposable()

    override fun init(savedInstanceState: Bundle?) {
        initTopbar(R.string.choose_location)
        // If the permission is denied, only a toast is shown, and the map is never requested.
        rxPermissions
            ?.request(Manifest.permission.ACCESS_FINE_LOCATION)
            ?.subscribe {
                if (it) {
                    val mapFragment =
                            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                    // `getMapAsync` runs on the main thread after the timer fires; keeping the
                    // timer in the composite cancels the load if the view is destroyed first.
                    compositedisposable.add(
                        Flowable.timer(300, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                mapFragment.getMapAsync(this)
                            })
                } else {
                    toast(R.string.enable_location_setting)
                }
            }
    }

    override fun onDestroyView() {
        compositedisposable.dispose()
        val sp = AppConstant.MATCHFILTERCONDITION.getSharedPreference()
        if (locationStr.isEmpty()) {
            // fall back to the saved location, then to the user's profile location
            locationStr = sp.getString(AppConstant.SPKEY_MATCH_LOCATIONINFO, "")!!
            // No saved place name either, so values are taken from the user profile: the profile
            // latitude and longitude (or the fixed default strings when null) are saved, and the
            // name is the city, else the state, else "New York". For example, city null and state
            // "Texas" gives "Texas".
            if (locationStr.isEmpty()) {
                val userData = userDataManager.getUserData()
                sp.edit {
                    putString(
                        AppConstant.SPKEY_MATCH_LATITUDE,
                        userData.latitude ?: "40.72106082538313"
                    )
                    putString(
                        AppConstant.SPKEY_MATCH_LONGITUDE,
                        userData.longitude ?: "-74.01214256724246"
                    )
                    locationStr =
                            if (userData.city.isNullOrEmpty()) {
                                if (userData.state.isNullOrEmpty()) {
                                    "New York"
                                } else {
                                    userData.state!!
                                }
                            } else {
                                userData.city!!
                            }
                    putString(AppConstant.SPKEY_MATCH_LOCATIONINFO, locationStr)
                }
            }

        } else if (latLng != null) {
            //save user choose location
            sp.edit {
                putString(AppConstant.SPKEY_MATCH_LATITUDE, latLng!!.latitude.toString())
                putString(AppConstant.SPKEY_MATCH_LONGITUDE, latLng!!.longitude.toString())
                putString(AppConstant.SPKEY_MATCH_LOCATIONINFO, locationStr)
            }
        }
        // Posted on every teardown, whichever branch ran, with `locationStr` inserted into the
        // `located_near_city` string.
        RxBus.get()
            .post("MatchFilterLocationUpdateUi",
                UpdateLocationEvent(getString(R.string.located_near_city, locationStr)))
        super.onDestroyView()
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap?) {
        // The callback can arrive after the fragment is detached, and the map then has nothing to
        // attach to.
        if (!isAdded || googleMap == null) return
        // `isMyLocationEnabled` requires the permission, so without it the map is left
        // unconfigured and no camera listeners are registered.
        if (ContextCompat.checkSelfPermission(
                _mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mMap = googleMap
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isRotateGesturesEnabled = true
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.isMyLocationEnabled = true

        // The label is hidden while the map is being dragged and shown again when the camera
        // settles.
        googleMap.setOnCameraMoveStartedListener {
            view!!.tv_locationinfo.setVisible(false)
        }
        googleMap.setOnCameraIdleListener {
            view!!.tv_locationinfo.setVisible(true)
            latLng = googleMap.cameraPosition.target
            compositedisposable.add(
                KLocationManager.instance.mapLocationToAddress(latLng!!.latitude, latLng!!.longitude)
                    .subscribe(Consumer<List<Address>> {
                        // Geocoding can finish after the fragment is removed, when `view` would no
                        // longer be usable.
                        if (!isAdded) return@Consumer
                        if (CollectionUtil.isNullOrEmpty(it)) {
                            view!!.tv_locationinfo.text = "unkonw address"
                        } else {
                            val address = it[0]
                            val adminArea = address.adminArea
                            val locality = address.locality
                            val buffer = StringBuffer()
                            // The label shows the admin area, plus the locality only when both
                            // exist. With adminArea "California" and locality "San Jose", the
                            // label is "California,  San Jose" and `locationStr` becomes "San
                            // Jose". With only a locality, the label is empty, but `locationStr`
                            // still takes the locality.
                            if (!adminArea.isNullOrEmpty()) {
                                buffer.append(adminArea)
                                if (!locality.isNullOrEmpty()) {
                                    buffer.append(",  ")
                                    buffer.append(locality)
                                }
                            }

                            // The locality is preferred over the admin area; if both are empty,
                            // the previous `locationStr` is kept.
                            if (!locality.isNullOrEmpty()) {
                                locationStr = locality
                            } else if (!adminArea.isNullOrEmpty()) {
                                locationStr = adminArea
                            }
                            view!!.tv_locationinfo.text = buffer.toString()
                        }
                    }, Consumer<Throwable> {
                        view!!.tv_locationinfo.text = it.message
                    })
            )
            view!!.tv_locationinfo.text = "..."


        }
        // Centres the camera on the current device position at `DEFAULT_ZOOM`; `onSuccess` treats
        // the location as non-null.
        KLocationManager.instance.getLocation(object : OnGetLocationListener {
            override fun onSuccess(location: Location?) {
                googleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            location!!.latitude, location.longitude
                        ), DEFAULT_ZOOM
                    )
                )
            }

            override fun onError(throwable: Throwable?) {
                // fall back to the last saved match location
                val sp = AppConstant.MATCHFILTERCONDITION.getSharedPreference().apply {
                    val latitude = getString(AppConstant.SPKEY_MATCH_LATITUDE, "")
                    val longitude = getString(AppConstant.SPKEY_MATCH_LONGITUDE, "")
                    if (!latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()) {
                        googleMap?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    latitude.toDouble(), longitude.toDouble()
                                ), DEFAULT_ZOOM
                            )
                        )
                    }
                }


            }

        })

    }


}

/*
 * Shows a full-screen map that either lets the user pick a place to share or displays a place
 * someone already shared, depending on the mode read from the arguments. In picking mode a fixed
 * centre pin stays over the map, and each camera move pushes the new target into a subject. A
 * debounced background geocode of that target fills the address text and enables the send button,
 * and confirming passes a ShareLocationModel to MainViewModel before going back. In show mode a
 * marker sits at the given coordinates, and the button opens an external map app through a geo
 * URI. The calls run in order: onCreate reads the arguments, initView binds views and requests the
 * map, onMapReady configures the mode and checks permissions, and only permissionAccept turns on
 * the my-location layer and the camera-move listener.
 */
package com.jalrolix.mochasdknew.ui.select_location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bigzun.utilcode.util.ThreadUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseFragmentFullScreen
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.model.ShareLocationModel
import com.jalrolix.mochasdknew.ui.MainChatActivity
import com.jalrolix.mochasdknew.ui.MainViewModel
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.util.checkPermissionStatus
import com.jalrolix.mochasdknew.util.declinedPermission
import com.jalrolix.mochasdknew.util.isActivityAlive
import com.jalrolix.mochasdknew.util.openApplicationDetailsSetting
import com.jalrolix.mochasdknew.util.requestPermissions
import com.jalrolix.mochasdknew.util.showDialogIntroRequestPermission
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Location calls such as isMyLocationEnabled and getLastKnownLocation are made without
 * compile-time checks; they run only inside permissionAccept, which onMapReady reaches only when
 * neither location permission is reported declined, or after a grant result.
 */
@SuppressLint("MissingPermission")
class SelectLocationFragment : BaseFragmentFullScreen(), OnMapReadyCallback {

    companion object {

        /**
         * Argument keys; ACTION selects the mode, and LAT, LONG and LOCATION carry the shared
         * place in show mode.
         */
        private const val ACTION = "action"
        /**
         * NORMAL_ACTION is picking a place to send, and SHOW_LOCATION_ACTION is displaying a
         * received one.
         */
        const val NORMAL_ACTION = 0
        const val SHOW_LOCATION_ACTION = 1
        private const val LAT = "lat"
        private const val LONG = "long"
        private const val LOCATION = "location"

        /**
         * Builds a show-mode instance; the location string becomes the info text, the marker title
         * and the label inside the geo URI.
         */
        fun newInstance(lat: Double, lng: Double, location: String): SelectLocationFragment {

            val fragment = SelectLocationFragment()
            val bundle = Bundle()
            bundle.putInt(ACTION, SHOW_LOCATION_ACTION)
            bundle.putDouble(LAT, lat)
            bundle.putDouble(LONG, lng)
            bundle.putString(LOCATION, location)

            fragment.arguments = bundle

            return fragment
        }

        /**
         * No arguments are set, so action stays 0 (NORMAL_ACTION) and the coordinates stay at the
         * SDK defaults.
         */
        fun newInstance(): SelectLocationFragment {
            return SelectLocationFragment()
        }
    }

    private lateinit var mainViewModel: MainViewModel
    private var disposable: Disposable? = null
    private lateinit var btnConfirmSend: AppCompatButton
    private lateinit var tvLocationInfor: AppCompatTextView
    private lateinit var markerVirtual: AppCompatImageView
    private lateinit var tvCancel: AppCompatTextView
    private lateinit var tvTitle: AppCompatTextView
    private lateinit var tvTitleLocation: AppCompatTextView
    /**
     * Starts at the SDK default coordinates, is overwritten by arguments in onCreate and, in
     * picking mode, by the last known fix in permissionAccept.
     */
    private var latitude = MochaSDKManager.getInstance().latitudeDefault
    private var longitude = MochaSDKManager.getInstance().longitudeDefault
    /**
     * 0 equals NORMAL_ACTION, so a fragment without arguments is in picking mode.
     */
    private var action: Int = 0
    private var location: Location? = null
    /**
     * Root view of the child map fragment, searched in onMapReady for the my-location button.
     */
    private lateinit var mapView: View
    private var map: GoogleMap? = null

    override fun getViewLayoutId(): Int {
        return R.layout.ms_fragment_select_location
    }

    /**
     * Zoom level used by every camera move and animation in this fragment.
     */
    private val zoomRatio = 16f
    /**
     * A BehaviorSubject keeps the latest camera target, so the geocode subscriber can compare its
     * result against value and ignore results for older targets.
     */
    private val mapChangeBehaviorSubject: BehaviorSubject<LatLng> by lazy {
        BehaviorSubject.create()
    }
    /**
     * Reads latitude and longitude when it runs, not when it is created, so it animates to
     * whatever the fields hold at that moment; permissionAccept posts it with a 500 ms delay and
     * cancels it when a last known fix exists.
     */
    private val runnableMoveCamera = Runnable {
        moveCamera(LatLng(latitude, longitude), zoomRatio)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to MainChatActivity, so shareLocation reaches the same instance
        // the chat screen uses.
        activity?.let {
            if (it is MainChatActivity) {
                mainViewModel = ViewModelProvider(it, it.viewModelFactory)
                    .get(MainViewModel::class.java)
            }
        }

        arguments?.let {
            try {
                // Missing keys fall back to the SDK defaults, so an instance from the no-argument
                // newInstance keeps the default coordinates.
                latitude = it.getDouble(LAT, MochaSDKManager.getInstance().latitudeDefault)
                longitude = it.getDouble(LONG, MochaSDKManager.getInstance().longitudeDefault)
            } catch (ex: Exception) {
                Timber.e(ex)
            }
            action = it.getInt(ACTION, NORMAL_ACTION)
        }
    }


    override fun initView(v: View, savedInstanceState: Bundle?) {
        super.initView(v, savedInstanceState)
        // The map is a child fragment in the layout; getMapAsync later calls onMapReady on this
        // fragment.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment.getMapAsync(this)
            mapView = mapFragment.view!!
        }
        btnConfirmSend = v.findViewById(R.id.btnConfirmSend)
        tvLocationInfor = v.findViewById(R.id.tvLocationInfor)
        markerVirtual = v.findViewById(R.id.markerVirtual)
        tvCancel = v.findViewById(R.id.tvCancel)
        tvTitle = v.findViewById(R.id.tvTitle)
        tvTitleLocation = v.findViewById(R.id.tvTitleLocation)

        // Show mode enables the button at once as an open-in-map-app action; picking mode keeps it
        // disabled until a geocoded address arrives.
        if (action == SHOW_LOCATION_ACTION) {
            tvTitle.setText(R.string.ms_location)
            tvLocationInfor.text = arguments?.getString(LOCATION)
            tvTitleLocation.setText(R.string.ms_location_shared)
            btnConfirmSend.setText(R.string.ms_open_map_app)
            btnConfirmSend.isEnabled = true
        } else {
            btnConfirmSend.isEnabled = false
        }

        // The navigation bar is made transparent here and set back to its normal colour in
        // onDestroyView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.navigationBarColor =
                ContextCompat.getColor(requireContext(), R.color.ms_colorTransparent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        btnConfirmSend.setOnClickListener {
            // Picking mode sends the map's current camera target, not the latitude and longitude
            // fields, together with the address shown on screen.
            if (action == NORMAL_ACTION) {
                val shareLocationModel =
                    ShareLocationModel(
                        LatLng(
                            map!!.cameraPosition.target.latitude,
                            map!!.cameraPosition.target.longitude
                        ), tvLocationInfor.text.toString()
                    )
                mainViewModel.shareLocation(shareLocationModel)
                activity?.onBackPressed()
            } else {
                // For latitude 10.5, longitude 106.7 and location "Cafe" this builds
                // "geo:10.5,106.7?q=10.5,106.7(Cafe)", which map apps open as a labelled pin.
                val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${arguments?.getString(LOCATION)})")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }


        }

        tvCancel.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map reference is stored before the liveness check, so permissionAccept and the
        // confirm button can use it.
        map = googleMap
        if (!isActivityAlive(this))
            return
        if (action == NORMAL_ACTION) {
            // Picking mode uses a fixed overlay pin in the centre instead of a map marker, so the
            // chosen point is always the camera target.
            markerVirtual.visibility = View.VISIBLE
            // Only the last camera target within a 100 ms quiet window is geocoded, which avoids a
            // Geocoder call per frame while dragging. A failed lookup reads as no address, so the
            // subscription lives on, and a result for a target the camera has since left is dropped.
            disposable = mapChangeBehaviorSubject.debounce(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .map {
                    Timber.d("get address detail")
                    // Each target is paired with its address, so the subscriber can check that the
                    // pair still matches the latest target.
                    it to try {
                        getAddressDetailByLatLong(it.latitude, it.longitude)
                    } catch (e: IOException) {
                        Timber.e(e)
                        ""
                    }
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // LatLng compares by value, so an address is shown only if the camera has not
                    // moved since this target was emitted.
                    if (it.first == mapChangeBehaviorSubject.value) {
                        btnConfirmSend.isEnabled = true
                        tvLocationInfor.text = it.second
                    }
                }, {
                    Timber.e(it)
                })
        } else {
            // Show mode places a real marker and jumps to it without animation.
            map?.apply {
                addMarker(
                    MarkerOptions().position(
                        LatLng(
                            latitude,
                            longitude
                        )
                    ).title(arguments?.getString(LOCATION) ?: "")
                )
                moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(latitude, longitude),
                        zoomRatio
                    )
                )
            }
        }

        // move the map's my-location button to the bottom, above the confirm button
        val mapChild = mapView.findViewById<View>(Integer.parseInt("1"))
        // Each lookup may come back empty; the button's layout is changed only when the whole
        // chain of views is found.
        val mapChildParent = mapChild?.parent
        val locationButton = if (mapChildParent is View) {
            mapChildParent.findViewById<View>(Integer.parseInt("2"))
        } else {
            null
        }
        if (locationButton != null) {
            // The button is detached from the top and pinned to the bottom. Its bottom margin adds
            // the system bar height, the confirm button's height and 30dp; for example, 63px +
            // 144px + 90px at density 3 gives 297px.
            val params = locationButton.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            params.setMargins(
                0,
                0,
                Utils.convertDpToPx(R.dimen.ms_padding_page, requireContext()),
                DimensionValue.systemBarHeight + btnConfirmSend.height + Utils.dpToPx(
                    30f,
                    requireContext()
                )
            )
        }
        // Collects each location permission that declinedPermission reports. needOpenSetting is
        // set when checkPermissionStatus returns 2 for any of them, and the dialog then opens the
        // app settings instead of asking again.
        var listPermissionNeedShow = ArrayList<String>()
        var needOpenSetting = false
        if (declinedPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            listPermissionNeedShow.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (checkPermissionStatus(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == 2
            ) {
                needOpenSetting = true
            }
        }
        if (declinedPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            listPermissionNeedShow.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (checkPermissionStatus(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == 2
            ) {
                needOpenSetting = true
            }
        }

        // The dialog's positive action opens settings or requests the permissions with code 500,
        // and its negative action leaves the screen. With nothing declined, the map is set up
        // straight away.
        if (listPermissionNeedShow.isNotEmpty()) {
            val moreInformation = getString(R.string.ms_permission_send_location)
            activity.showDialogIntroRequestPermission(
                moreInformation, {
                    if (needOpenSetting) {
                        openApplicationDetailsSetting(activity)
                    } else {
                        requestPermissions(this, listPermissionNeedShow, 500)
                    }
                },
                {
                    activity?.onBackPressed()
                })
        } else {
            permissionAccept()
        }
    }

    private fun permissionAccept() {
        // Each camera move disables the send button and emits the new target; only the debounced
        // geocode for the latest target enables it again.
        map?.let { googleMap ->
            googleMap.isMyLocationEnabled = true
            if (action == NORMAL_ACTION) {
                googleMap.setOnCameraMoveListener(GoogleMap.OnCameraMoveListener {
                    btnConfirmSend.isEnabled = false
                    mapChangeBehaviorSubject.onNext(
                        LatLng(
                            googleMap.cameraPosition.target.latitude,
                            googleMap.cameraPosition.target.longitude
                        )
                    )
                })
            }
        }

        // Skipped when neither coordinate is positive; for example, defaults of 0.0, 0.0 leave the
        // camera where it is. Otherwise the camera jumps now and animates to the same fields again
        // after 500 ms.
        if (action == NORMAL_ACTION && (latitude > 0.0 || longitude > 0.0)) {
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        latitude,
                        longitude
                    ), zoomRatio
                )
            )
            ThreadUtils.runOnUiThreadDelayed(runnableMoveCamera, 500)
        }

        // Queried only after permissionAccept is reached, so the fix is read once per grant or map
        // setup.
        val lastKnownLoc = getLastKnownLocation()
        location = lastKnownLoc
        if (action == NORMAL_ACTION && lastKnownLoc != null) {
            // When picking, a last-known fix takes priority, so the pending delayed move to the
            // default coordinates is cancelled. A shared place being shown keeps its coordinates.
            ThreadUtils.removeCallback(runnableMoveCamera)
            latitude = lastKnownLoc.latitude
            longitude = lastKnownLoc.longitude
            moveCamera(LatLng(lastKnownLoc.latitude, lastKnownLoc.longitude), zoomRatio)
        }
    }

    /**
     * Scans every enabled provider, skips those with no cached fix, and keeps the fix with the
     * smallest accuracy radius. For example, gps at 12 m beats network at 40 m. Returns null if no
     * provider has a fix.
     */
    private fun getLastKnownLocation(): Location? {
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)
        var bestLocation: Location? = null
        for (provider in providers) {
            val l = lm.getLastKnownLocation(provider) ?: continue
            if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                bestLocation = l
            }
        }
        return bestLocation
    }

    /**
     * Disposes the geocode subscription and drops the map reference so later callbacks do not
     * touch a destroyed view, then restores the navigation bar colour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
        disposable = null
        map = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.window?.navigationBarColor =
                ContextCompat.getColor(requireContext(), R.color.ms_color_navi_bar)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 500 matches the request code passed to requestPermissions in onMapReady. A single denied
        // entry stops setup and the screen stays as it is, while an empty result array leaves the
        // flag true.
        when (requestCode) {
            500 -> {
                var allPermissionAccepted = true
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionAccepted = false
                        break
                    }
                }
                if (allPermissionAccepted) {
                    permissionAccept()
                }
            }
        }
    }


    /**
     * move camera to location
     */
    private fun moveCamera(value: LatLng?, zoom: Float) {
        // Unlike the jump used in show mode, this animates the camera, so repeated calls glide to
        // each new target.
        if (value == null) {
            return
        }
        val cameraPosition = CameraPosition.Builder()
            .target(value)// Sets the new camera position
            .zoom(zoom) // Sets the zoom
            .build() // Creates a CameraPosition from the builder
        map?.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                cameraPosition
            )
        )
    }


    //lấy khu đa chỉ từ tọa độ
    @Throws(IOException::class)
    private fun getAddressDetailByLatLong(latitude: Double, longitude: Double): String {
        // Returns "" when the fragment has no context or the geocoder finds nothing. It runs off
        // the main thread, from the debounced stream in onMapReady.
        context?.let {
            val geoCoder: Geocoder =
                Geocoder(it, Locale.getDefault())

            val addresses: List<Address>? =
                geoCoder.getFromLocation(
                    latitude,
                    longitude,
                    1
                )

            if (!addresses.isNullOrEmpty()) {
                val stringBuilder = StringBuilder()
                val address = addresses[0]
                val maxAddressLine: Int = address.maxAddressLineIndex

                // Joins the non-empty address lines with ", ". For example, lines "12 Main St", ""
                // and "City" give "12 Main St, City". When maxAddressLineIndex is -1 the range is
                // empty and the result is "".
                for (i in 0..maxAddressLine) {

                    if (!TextUtils.isEmpty(address.getAddressLine(i))) {
                        stringBuilder.append(address.getAddressLine(i))
                        stringBuilder.append(", ")
                    }
                }

                val length = stringBuilder.length
                // Removes the trailing ", " left by the last line; a builder of length 2 or less
                // is kept as it is.
                if (length > 2) {
                    stringBuilder.delete(length - 2, length)
                }

                return stringBuilder.toString()
            }
        }


        return ""
    }

    /**
     * Runs only while isSetInset is false. It pushes the cancel text below the top inset plus 20dp
     * and lifts the confirm button above the bottom inset plus 15dp, and it reassigns the layout
     * params so the views are laid out again.
     */
    override fun insetsView(view: View, insetTop: Int, insetBottom: Int) {
        if (!isSetInset) {
            tvCancel.layoutParams?.let {
                (it as ConstraintLayout.LayoutParams).topMargin =
                    insetTop + Utils.dpToPx(20f, requireContext())
                tvCancel.layoutParams = it
            }

            btnConfirmSend.layoutParams?.let {
                (it as ConstraintLayout.LayoutParams).bottomMargin =
                    insetBottom + Utils.dpToPx(15f, requireContext())
                btnConfirmSend.layoutParams = it
            }
        }
    }
}

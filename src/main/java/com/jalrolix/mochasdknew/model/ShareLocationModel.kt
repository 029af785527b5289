/*
 * Pairs a Maps LatLng with an address; path starts null and, being declared in the body, is left
 * out of equals, hashCode and copy.
 */
package com.jalrolix.mochasdknew.model

import com.google.android.gms.maps.model.LatLng

data class ShareLocationModel(
    val latLng: LatLng,
    val address: String
) {
    var path: String? = null
}

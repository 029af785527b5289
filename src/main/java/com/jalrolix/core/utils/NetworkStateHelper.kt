/*
 * Publishes online and offline changes as an RxJava stream, backed by a process-wide singleton.
 * Construction picks the mechanism by API level: from Lollipop a NetworkCallback for Wi-Fi or
 * cellular networks, and below it a BroadcastReceiver for connectivity broadcasts. Either one is
 * registered immediately. Both push into one PublishSubject, which emits true when a network
 * becomes available and the result of CoreUtils.isOnline otherwise. unregisterCallback stops the
 * updates, and no public method registers again on the same instance.
 */
package com.jalrolix.core.utils

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NetworkStateHelper private constructor(private val context: Context) {
    companion object{
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: NetworkStateHelper? = null

        /**
         * Double-checked locking on the volatile field creates one instance; the context from the
         * first call is kept, and later contexts are ignored.
         */
        fun getInstance(context: Context):NetworkStateHelper {
            return instance ?: synchronized(this) {
                instance ?: NetworkStateHelper(context).also { instance = it }
            }
        }
    }

    private val connectivityManager: ConnectivityManager by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * A PublishSubject does not replay, so a new subscriber sees only later changes and should
     * call isConnectedNetwork() for the current state.
     */
    private val publishSubjectOnline: PublishSubject<Boolean> by lazy { PublishSubject.create<Boolean>() }

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var networkRequest: NetworkRequest? = null
    private var networkReceive: NetworkBroadcastReceive? = null



    /**
     * Used before Lollipop; each connectivity broadcast emits a fresh isOnline check, so the same
     * value can repeat.
     */
    inner class NetworkBroadcastReceive : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            publishSubjectOnline?.onNext(isConnectedNetwork())
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callback = object : ConnectivityManager.NetworkCallback() {
                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    super.onBlockedStatusChanged(network, blocked)
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                }

                // Losing one network does not mean being offline, so the state is rechecked
                // instead of emitting false.
                override fun onLost(network: Network) {
                    super.onLost(network)
                    publishSubjectOnline?.onNext(isConnectedNetwork())
                }

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties)
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    super.onLosing(network, maxMsToLive)
                }

                // Emits true without checking, since a matching network has just become available.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    publishSubjectOnline?.onNext(true)
                }
            }

            // A request with several transport types matches networks having any of them, here
            // Wi-Fi or cellular.
            networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build()
        } else {
            networkReceive = NetworkBroadcastReceive()
        }

        // Registration happens during construction, so calling getInstance alone starts
        // monitoring.
        registerCallback()
    }

    fun isConnectedNetwork(): Boolean {
        return CoreUtils.isOnline(context)
    }

    /** isConnectedNetwork() for the callers that read it as a property. */
    val isConnectedNetwork: Boolean
        /**
         * The JVM name keeps this getter from clashing with the isConnectedNetwork() method's
         * signature.
         */
        @JvmName("isConnectedNetworkValue") get() = isConnectedNetwork()

    private fun registerCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callback?.let {
                connectivityManager.registerNetworkCallback(networkRequest!!, it)
            }
        } else {
            context.registerReceiver(networkReceive, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * Call this only once after registration; the platform throws when a receiver or callback is
     * unregistered twice.
     */
    fun unregisterCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            callback?.let {
                connectivityManager.unregisterNetworkCallback(it)
            }
        } else {
            context.unregisterReceiver(networkReceive)
        }
    }

    fun getConnectedObservable(): Observable<Boolean> {
        return publishSubjectOnline
    }

    /** getConnectedObservable() for the callers that read it as a property. */
    val connectedObservable: Observable<Boolean>
        /**
         * Same stream as getConnectedObservable(); renamed on the JVM so the getter does not
         * collide with that method.
         */
        @JvmName("connectedObservable") get() = publishSubjectOnline

}

/*
 * Lazily builds one shared OkHttp client and, from it, four Retrofit service interfaces, all
 * behind a double-checked singleton. Every request passes through an interceptor that adds a
 * one-week Cache-Control header plus host, country and language headers read from MochaSDKManager
 * at send time. Responses can be stored in a 10 MiB disk cache under the context's cache
 * directory. Only chatApi gets an RxJava2 call adapter; chatApi and authApi get the Gson
 * converter, while contactApi and commonApi use Retrofit's default converters. The companion also
 * builds base parameter maps from the same MochaSDKManager values.
 */
package com.jalrolix.core.api

import android.annotation.SuppressLint
import android.content.Context

import com.google.gson.Gson
import com.jalrolix.database.GsonProvider
import com.jalrolix.mochasdknew.common.MochaSDKManager

import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("StaticFieldLeak")
class ApiProvider private constructor(private val context: Context) {

    /**
     * Obtained on first use and shared by the two services that use the Gson converter.
     */
    private val gson: Gson by lazy { GsonProvider.getGsonInstance() }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().readTimeout(100, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .addInterceptor {
                    val requestBuilder: Request.Builder = it.request().newBuilder()
                    // 60 * 60 * 24 * 7 = 604800 seconds, i.e. one week. header() replaces any
                    // existing value of the same name.
                    var request = requestBuilder.header("Cache-Control", "public, max-age=" + 60 * 60 * 24 * 7)
                    // Read on every request, so later changes in MochaSDKManager reach new
                    // requests without rebuilding the client.
                    request = request.header("APPNAME", MochaSDKManager.getInstance().host)
                    request = request.header("countryCode", MochaSDKManager.getInstance().countryCode)
                    request = request.header("languageCode", MochaSDKManager.getInstance().languageCode)
                    return@addInterceptor it.proceed(request.build())
                }.cache(Cache(context.cacheDir, CACHE_SIZE.toLong())).build()
    }

    val chatApi: ChatApi by lazy {
        Retrofit.Builder().baseUrl("https://api.example")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ChatApi::class.java)
    }

    val authApi: AuthApi by lazy {
        Retrofit.Builder().baseUrl("https://api.example")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(AuthApi::class.java)
    }

    val contactApi: ContactApi by lazy {
        Retrofit.Builder().baseUrl("https://api.example")
                .client(okHttpClient)
                .build()
                .create(ContactApi::class.java)
    }

    val commonApi: CommonApi by lazy {
        Retrofit.Builder().baseUrl("https://api.example")
                .client(okHttpClient)
                .build()
                .create(CommonApi::class.java)
    }

    companion object {
        /**
         * 10 * 1024 * 1024 = 10485760 bytes.
         */
        const val CACHE_SIZE = 10 * 1024 * 1024

        @Volatile
        private var instance: ApiProvider? = null

        /**
         * Double-checked locking: the volatile field is read without the lock first, and only the
         * first caller constructs. Any context passed after that is ignored.
         */
        fun getInstance(context: Context): ApiProvider {
            return instance ?: synchronized(this) {
                instance ?: ApiProvider(context).also {
                    instance = it
                }
            }
        }

        /**
         * The Long timestamp becomes its decimal string, e.g. 1234L gives "1234". A null msisdn is
         * stored as a null value, not dropped.
         */
        fun createBaseMapField(timestamp: Long, msisdn: String?): HashMap<String, String?> {
            val fields = HashMap<String, String?>()
            fields["timestamp"] = timestamp.toString()
            fields["msisdn"] = msisdn
            fields["host"] = MochaSDKManager.getInstance().host
            fields["countryCode"] = MochaSDKManager.getInstance().countryCode
            fields["languageCode"] = MochaSDKManager.getInstance().languageCode
            return fields
        }

        fun createBaseMapField(timestamp: String?, msisdn: String?): HashMap<String, String?> {
            val fields = HashMap<String, String?>()
            // A null timestamp becomes an empty string, while a null msisdn still stays null.
            fields["timestamp"] = timestamp ?: ""
            fields["msisdn"] = msisdn
            fields["host"] = MochaSDKManager.getInstance().host
            fields["countryCode"] = MochaSDKManager.getInstance().countryCode
            fields["languageCode"] = MochaSDKManager.getInstance().languageCode
            return fields
        }
    }
}

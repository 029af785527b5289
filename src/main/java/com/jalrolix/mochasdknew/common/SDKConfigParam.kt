/*
 * Holds SDK configuration values built with a fluent Builder. Each Builder setter stores one value
 * and returns the same Builder so calls can chain. create passes the Builder to a private
 * secondary constructor that reads every value back through the Builder's getters. The primary
 * constructor is private as well, so callers get instances from Builder.create rather than by
 * calling a constructor directly.
 */
package com.jalrolix.mochasdknew.common

data class SDKConfigParam private constructor(
    val isUseContact: Boolean = false,
    val icNotification: Int = -1,
    val fileAuthor: String? = null,
    val applicationName: String? = null,
    var enableLog: Boolean = false,
    var host : String = "",
    val iconApp: Int = -1
) {

    /**
     * Copies the Builder's current values in the primary constructor's parameter order, so a new
     * Builder field needs both a getter and a matching constructor parameter.
     */
    private constructor(builder: Builder) : this(
        builder.isUseContact(),
        builder.getIcNotification(),
        builder.getFileAuthor(),
        builder.getApplicationName(),
        builder.getEnableLog(),
        builder.getHost(),
        builder.getIconApp(),
    )
    //Builder.
    class Builder {
        private var applicationName: String? = null
        private var isUseContact = false
        private var enableLog = false
        // Resource ids default to -1, the same unset value the primary constructor uses.
        private var icNotification = -1
        private var iconApp = -1
        private var fileAuthor: String? = null
        // Defaults to "demo" when host is never called, unlike the primary constructor's
        // empty-string default, which the Builder path never reaches.
        private var host = "demo"


        fun getApplicationName(): String? {
            return applicationName
        }

        fun isUseContact(): Boolean {
            return isUseContact
        }

        fun getEnableLog(): Boolean {
            return enableLog
        }

        fun getIcNotification(): Int {
            return icNotification
        }

        fun getIconApp(): Int {
            return iconApp
        }

        fun getFileAuthor(): String? {
            return fileAuthor
        }

        fun getHost(): String {
            return host
        }

        fun useContact(isUseContact: Boolean) : Builder{
            this.isUseContact = isUseContact
            return this
        }

        fun enableLog(enable: Boolean) : Builder{
            return this
        }

        fun icNotification(icNotification: Int) : Builder{
            this.icNotification = icNotification
            return this
        }

        fun fileAuthor(fileAuthor: String?) : Builder{
            this.fileAuthor = fileAuthor
           return this
        }

        fun appName(appName: String?) : Builder{
            applicationName = appName
            return this
        }

        fun iconApplication(iconApp: Int) : Builder{
            this.iconApp = iconApp
            return this
        }

        fun host(host: String) : Builder{
            this.host = host
            return this
        }

        fun create(): SDKConfigParam {
            return SDKConfigParam(this)
        }
    }
}

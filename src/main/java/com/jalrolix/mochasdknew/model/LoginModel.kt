/*
 * Immutable login request data that can be built directly or through a fluent Builder, whose
 * build() passes every stored field to the private constructor.
 */
package com.jalrolix.mochasdknew.model

data class LoginModel(val otp: String,
                      val number:String,
                      val regionCode: String,
                      val isCreateAccount: Boolean = true,
                      val mechanism: String?,
                      val oldUser: String?,
                      val oldToken: String?) {

    private constructor(builder: Builder) : this(builder.otp, builder.number, builder.regionCode, builder.isCreateAccount, builder.mechanism, builder.oldUser, builder.oldToken)

    class Builder {
        // otp, number and regionCode are lateinit, so build() throws
        // UninitializedPropertyAccessException if any of them was never set.
        lateinit var otp: String
            private set
        lateinit var number: String
            private set
        lateinit var regionCode: String
            private set
        // These defaults match the primary constructor: account creation is on and the nullable
        // fields are null.
        var isCreateAccount = true
            private set
        var mechanism: String? = null
            private set
        var oldUser: String? = null
            private set
        var oldToken: String? = null
            private set


        // Each setter returns the builder through apply, so calls can be chained before build().
        fun otp(otp: String) =  apply { this.otp = otp}
        fun number(number: String) =  apply { this.number = number}
        fun regionCode(regionCode: String) =  apply { this.regionCode = regionCode}
        fun isCreateAccount(isCreateAccount: Boolean) =  apply { this.isCreateAccount = isCreateAccount}
        fun mechanism(mechanism: String?) =  apply { this.mechanism = mechanism}
        fun oldUser(oldUser: String?) =  apply { this.oldUser = oldUser}
        fun oldToken(oldToken: String?) =  apply { this.oldToken= oldToken}

        
        fun build() = LoginModel(this)
    }
   
}

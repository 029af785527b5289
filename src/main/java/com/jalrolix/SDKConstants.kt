/*
 * Holds the SDK version name and numeric version code as compile-time constants.
 */
package com.jalrolix

object SDKConstants {
    const val VERSION_NAME: String = "1.1.6"
    const val VERSION_CODE: Int = 38
}

// Stand-in for ARCore's ArCoreApk (the AR device is not available on this host): the device is
// always supported and ARCore always installed.
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {
    enum class Availability {
        SUPPORTED_INSTALLED,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        val isUnsupported: Boolean get() = this == UNSUPPORTED_DEVICE_NOT_CAPABLE
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun checkAvailability(context: Context): Availability = Availability.SUPPORTED_INSTALLED

    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}

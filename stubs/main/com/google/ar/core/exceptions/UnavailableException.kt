// Stand-ins for ARCore's session errors (the AR device is not available on this host).
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)

class UnavailableApkTooOldException : UnavailableException()

class UnavailableArcoreNotInstalledException : UnavailableException()

class UnavailableDeviceNotCompatibleException : UnavailableException()

class UnavailableSdkTooOldException : UnavailableException()

class UnavailableUserDeclinedInstallationException : UnavailableException()

/*
 * Keeps the device's login state in private SharedPreferences and mirrors the authentication flag
 * and device code into StateFlows for the UI. Each writer commits synchronously before updating
 * its flow, so a stored* getter called afterwards sees the new value. The device id has no flow
 * and is read straight from preferences.
 */
package dev.renvanex.tv.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LocalDataManager(context: Context) {
    private val PREFS_NAME = "RenvanexTvPrefs"
    private val KEY_DEVICE_CODE = "device_code"
    private val KEY_IS_AUTHENTICATED = "is_authenticated"
    private val KEY_DEVICE_ID = "device_id"

    /**
     * This must stay above the flow fields: initializers run top to bottom, and those fields read
     * preferences while being built.
     */
    private val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Internal state flows backed by SharedPreferences
    private val _isAuthenticated = MutableStateFlow(isAuthenticatedFromPrefs())
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated

    private val _deviceCode = MutableStateFlow<String?>(deviceCodeFromPrefs())
    val deviceCode: StateFlow<String?> = _deviceCode

    private fun isAuthenticatedFromPrefs(): Boolean =
        sharedPrefs.getBoolean(KEY_IS_AUTHENTICATED, false)

    private fun deviceCodeFromPrefs(): String? =
        sharedPrefs.getString(KEY_DEVICE_CODE, null)

    fun saveDeviceCode(code: String) {
        sharedPrefs.edit().apply {
            putString(KEY_DEVICE_CODE, code)
            commit()
        }
        _deviceCode.value = code
    }

    fun storedDeviceCode(): String? = sharedPrefs.getString(KEY_DEVICE_CODE, null)

    fun setAuthenticated(authenticated: Boolean) {
        sharedPrefs.edit().apply {
            putBoolean(KEY_IS_AUTHENTICATED, authenticated)
            commit()
        }
        _isAuthenticated.value = authenticated
    }

    fun storedIsAuthenticated(): Boolean =
        sharedPrefs.getBoolean(KEY_IS_AUTHENTICATED, false)


    fun saveDeviceId(deviceId: String) {
        sharedPrefs.edit().apply {
            putString(KEY_DEVICE_ID, deviceId)
            // Storing an id also marks the device authenticated in the same commit, so both keys
            // land together; deviceCode's flow is left unchanged.
            putBoolean(KEY_IS_AUTHENTICATED, true)  // Set authenticated here
            commit()
        }
        _isAuthenticated.value = true
    }

    fun getDeviceId(): String? = sharedPrefs.getString(KEY_DEVICE_ID, null)


    fun clearAuthData(): Boolean {
        val success = sharedPrefs.edit()
            .remove(KEY_DEVICE_CODE)
            .remove(KEY_IS_AUTHENTICATED)
            .remove(KEY_DEVICE_ID)
            .commit()

        // commit returns false when the write fails; the flows then keep their old values,
        // matching what is still stored.
        if (success) {
            // Update StateFlows
            _isAuthenticated.value = false
            _deviceCode.value = null
        }

        return success
    }
}

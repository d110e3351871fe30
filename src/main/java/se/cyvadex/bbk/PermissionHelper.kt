/*
 * Checks fine-location and phone-state permissions for a ComponentActivity and can request fine
 * location. requestLocation stores its callbacks in the two fields before launching, and the
 * launcher result invokes whichever pair was stored last, so a second request made before the
 * first returns replaces the first one's callbacks. Phone state has only a check and a rationale
 * query here, with no request path.
 */
package se.cyvadex.bbk

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PermissionHelper(private val activity: ComponentActivity) {

    private var onLocationGranted: (() -> Unit)? = null
    private var onLocationDenied: (() -> Unit)? = null

    /**
     * This is registered while the helper is constructed. AndroidX requires registration before
     * the activity reaches STARTED, so create this helper early, for example as a field or in
     * onCreate.
     */
    private val locationLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) onLocationGranted?.invoke() else onLocationDenied?.invoke() }

    fun isLocationGranted() = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun requestLocation(onGranted: () -> Unit = {}, onDenied: () -> Unit = {}) {
        onLocationGranted = onGranted
        onLocationDenied = onDenied
        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun isPhoneStateGranted() = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED

    fun shouldShowLocationRationale() =
        activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)

    fun shouldShowPhoneStateRationale() =
        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)

    companion object {
        const val LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
        const val PHONE_STATE = Manifest.permission.READ_PHONE_STATE
    }
}

/*
 * Keeps high-accuracy fused location updates running while the service is started. It publishes
 * the newest fix in lastKnownLocation, which any code in the process can read. Each start calls
 * startListening, which registers only once and seeds the value from the provider's cached fix if
 * no live update has come in yet. onDestroy unregisters the callback, but lastKnownLocation keeps
 * its last value. START_STICKY asks the system to restart the service after it kills it.
 */
package se.cyvadex.bbk.location

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationService : Service() {

    companion object {
        private const val TAG = "LocationService"

        @Volatile
        var lastKnownLocation: Location? = null
            private set
    }

    private var fusedClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var currentBestLocation: Location? = null

    override fun onCreate() {
        super.onCreate()
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startListening()
        return START_STICKY
    }

    private fun startListening() {
        // A non-null callback means updates are already registered, so repeated onStartCommand
        // calls do not register twice.
        if (locationCallback != null) return

        // Asks for a fix about every 10 seconds but accepts updates as often as every 5 seconds.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                currentBestLocation = loc
                lastKnownLocation = loc
                Log.d(TAG, "Location update: ${loc.latitude},${loc.longitude}")
            }
        }

        try {
            fusedClient?.lastLocation?.addOnSuccessListener { loc ->
                if (loc != null && lastKnownLocation == null) {
                    currentBestLocation = loc
                    lastKnownLocation = loc
                    Log.d(TAG, "Seeded location: ${loc.latitude},${loc.longitude}")
                }
            }

            // The callback runs on the main looper, so its writes happen on the main thread.
            fusedClient?.requestLocationUpdates(request, locationCallback!!, mainLooper)
            Log.d(TAG, "Location updates requested")
        } catch (e: SecurityException) {
            Log.w(TAG, "Location permission missing: ${e.message}")
            // Nothing was registered: a later start, once the permission is granted, tries again.
            locationCallback = null
        }
    }

    override fun onDestroy() {
        // Updates are removed with the same callback object before the references are cleared.
        locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedClient = null
        locationCallback = null
        super.onDestroy()
    }
}

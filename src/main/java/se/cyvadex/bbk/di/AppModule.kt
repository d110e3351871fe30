/*
 * Hilt module that provides one application-wide instance of each shared dependency. Some
 * providers take others as parameters, so Hilt builds them in a chain: TelephonyManager feeds
 * DeviceInformation, which joins NetworkMonitor to form DeviceDataCollector. Most constructors get
 * the Application or its resources rather than an activity, so these singletons can outlive any
 * screen.
 */
package se.cyvadex.bbk.di

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import se.cyvadex.bbk.AgentWebSocketClient
import se.cyvadex.bbk.DeviceDataCollector
import se.cyvadex.bbk.DeviceInformation
import se.cyvadex.bbk.MeasurementHistoryStore
import se.cyvadex.bbk.NetworkMonitor
import se.cyvadex.bbk.Settings

/**
 * Name of the shared-preferences file behind MeasurementHistoryStore; renaming it points the store
 * at a new, empty file.
 */
private const val PREFS_NAME = "bbk_prefs"

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideContext(app: Application): Context = app.applicationContext

    @Provides
    @Singleton
    fun provideSettings(app: Application): Settings =
        Settings(app.resources, app.filesDir.absolutePath)

    @Provides
    @Singleton
    fun provideNetworkMonitor(app: Application): NetworkMonitor =
        NetworkMonitor(app)

    @Provides
    @Singleton
    fun provideAgentWebSocketClient(): AgentWebSocketClient =
        AgentWebSocketClient()

    @Provides
    @Singleton
    fun provideMeasurementHistoryStore(app: Application): MeasurementHistoryStore {
        // MODE_PRIVATE limits access to this file to this app's own user ID.
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return MeasurementHistoryStore(prefs)
    }

    @Provides
    @Singleton
    fun provideTelephonyManager(app: Application): TelephonyManager {
        return app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    @Provides
    @Singleton
    fun provideDeviceInformation(telephonyManager: TelephonyManager): DeviceInformation {
        return DeviceInformation(telephonyManager)
    }

    @Provides
    @Singleton
    fun provideDeviceDataCollector(
        networkMonitor: NetworkMonitor,
        deviceInformation: DeviceInformation
    ): DeviceDataCollector {
        return DeviceDataCollector(networkMonitor, deviceInformation)
    }
}

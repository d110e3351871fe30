/*
 * Builds a DeviceDataCollector for Dagger from a NetworkMonitor and a DeviceInformation, each
 * taken from its own Provider. get() resolves both providers and passes the results to the static
 * method. That method calls AppModule.INSTANCE and rejects a null result.
 */
package se.cyvadex.bbk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.cyvadex.bbk.DeviceDataCollector;
import se.cyvadex.bbk.DeviceInformation;
import se.cyvadex.bbk.NetworkMonitor;

public final class AppModule_ProvideDeviceDataCollectorFactory implements Factory<DeviceDataCollector> {
  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<DeviceInformation> deviceInformationProvider;

  public AppModule_ProvideDeviceDataCollectorFactory(
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<DeviceInformation> deviceInformationProvider) {
    this.networkMonitorProvider = networkMonitorProvider;
    this.deviceInformationProvider = deviceInformationProvider;
  }

  /**
   * Every call asks both providers again and keeps no result of its own; the network monitor is
   * fetched before the device information.
   */
  @Override
  public DeviceDataCollector get() {
    return provideDeviceDataCollector(networkMonitorProvider.get(), deviceInformationProvider.get());
  }

  public static AppModule_ProvideDeviceDataCollectorFactory create(
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<DeviceInformation> deviceInformationProvider) {
    return new AppModule_ProvideDeviceDataCollectorFactory(networkMonitorProvider, deviceInformationProvider);
  }

  /**
   * Can be called directly when both dependencies are already at hand; a null return from the
   * module method becomes a NullPointerException.
   */
  public static DeviceDataCollector provideDeviceDataCollector(NetworkMonitor networkMonitor,
      DeviceInformation deviceInformation) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceDataCollector(networkMonitor, deviceInformation));
  }
}

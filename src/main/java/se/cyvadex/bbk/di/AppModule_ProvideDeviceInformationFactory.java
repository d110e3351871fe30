/*
 * Produces a DeviceInformation for Dagger from a TelephonyManager supplied by a Provider. It
 * passes that manager to AppModule.INSTANCE and fails with a NullPointerException if the module
 * returns null.
 */
package se.cyvadex.bbk.di;

import android.telephony.TelephonyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.cyvadex.bbk.DeviceInformation;

public final class AppModule_ProvideDeviceInformationFactory implements Factory<DeviceInformation> {
  private final Provider<TelephonyManager> telephonyManagerProvider;

  public AppModule_ProvideDeviceInformationFactory(
      Provider<TelephonyManager> telephonyManagerProvider) {
    this.telephonyManagerProvider = telephonyManagerProvider;
  }

  /**
   * The TelephonyManager is fetched from the provider on every call; nothing is cached here.
   */
  @Override
  public DeviceInformation get() {
    return provideDeviceInformation(telephonyManagerProvider.get());
  }

  public static AppModule_ProvideDeviceInformationFactory create(
      Provider<TelephonyManager> telephonyManagerProvider) {
    return new AppModule_ProvideDeviceInformationFactory(telephonyManagerProvider);
  }

  /**
   * Static entry point that lets callers who already hold a TelephonyManager skip the factory
   * object.
   */
  public static DeviceInformation provideDeviceInformation(TelephonyManager telephonyManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceInformation(telephonyManager));
  }
}

/*
 * Supplies a TelephonyManager for Dagger, obtained from AppModule.INSTANCE using the Application
 * held by its provider. Its result is the type that the DeviceInformation factory takes as input.
 */
package se.cyvadex.bbk.di;

import android.app.Application;
import android.telephony.TelephonyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideTelephonyManagerFactory implements Factory<TelephonyManager> {
  private final Provider<Application> appProvider;

  public AppModule_ProvideTelephonyManagerFactory(Provider<Application> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public TelephonyManager get() {
    return provideTelephonyManager(appProvider.get());
  }

  public static AppModule_ProvideTelephonyManagerFactory create(
      Provider<Application> appProvider) {
    return new AppModule_ProvideTelephonyManagerFactory(appProvider);
  }

  /**
   * Fails with a NullPointerException when the module method returns null, so callers always get a
   * non-null manager.
   */
  public static TelephonyManager provideTelephonyManager(Application app) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTelephonyManager(app));
  }
}

/*
 * Supplies a NetworkMonitor for Dagger. get() fetches the Application from its provider and hands
 * it to AppModule.INSTANCE through the static method.
 */
package se.cyvadex.bbk.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.cyvadex.bbk.NetworkMonitor;

public final class AppModule_ProvideNetworkMonitorFactory implements Factory<NetworkMonitor> {
  private final Provider<Application> appProvider;

  public AppModule_ProvideNetworkMonitorFactory(Provider<Application> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public NetworkMonitor get() {
    return provideNetworkMonitor(appProvider.get());
  }

  public static AppModule_ProvideNetworkMonitorFactory create(Provider<Application> appProvider) {
    return new AppModule_ProvideNetworkMonitorFactory(appProvider);
  }

  /**
   * A null return from the module method raises a NullPointerException instead of being passed on.
   */
  public static NetworkMonitor provideNetworkMonitor(Application app) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNetworkMonitor(app));
  }
}

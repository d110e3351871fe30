/*
 * Supplies Settings for Dagger by passing the Application from its provider to AppModule.INSTANCE,
 * with a null check on the module's result.
 */
package se.cyvadex.bbk.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.cyvadex.bbk.Settings;

public final class AppModule_ProvideSettingsFactory implements Factory<Settings> {
  private final Provider<Application> appProvider;

  public AppModule_ProvideSettingsFactory(Provider<Application> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public Settings get() {
    return provideSettings(appProvider.get());
  }

  /**
   * Allocates a new factory on every call, unlike the holder-based factory for the web socket
   * client, which needs no provider.
   */
  public static AppModule_ProvideSettingsFactory create(Provider<Application> appProvider) {
    return new AppModule_ProvideSettingsFactory(appProvider);
  }

  public static Settings provideSettings(Application app) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettings(app));
  }
}

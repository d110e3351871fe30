/*
 * Supplies a MeasurementHistoryStore for Dagger by handing the Application from its provider to
 * AppModule.INSTANCE. The static method enforces a non-null result.
 */
package se.cyvadex.bbk.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import se.cyvadex.bbk.MeasurementHistoryStore;

public final class AppModule_ProvideMeasurementHistoryStoreFactory implements Factory<MeasurementHistoryStore> {
  private final Provider<Application> appProvider;

  public AppModule_ProvideMeasurementHistoryStoreFactory(Provider<Application> appProvider) {
    this.appProvider = appProvider;
  }

  /**
   * Reads the Application on each call and keeps no instance, so every call reaches the module
   * method again.
   */
  @Override
  public MeasurementHistoryStore get() {
    return provideMeasurementHistoryStore(appProvider.get());
  }

  public static AppModule_ProvideMeasurementHistoryStoreFactory create(
      Provider<Application> appProvider) {
    return new AppModule_ProvideMeasurementHistoryStoreFactory(appProvider);
  }

  public static MeasurementHistoryStore provideMeasurementHistoryStore(Application app) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMeasurementHistoryStore(app));
  }
}

/*
 * Fills MainActivity's settings and historyStore fields. injectMembers pulls one value from each
 * provider and passes it to a static helper that assigns the field directly, so both fields must
 * be non-private and reachable from this package. The static helpers also let a caller inject a
 * ready value without a provider.
 */
package se.cyvadex.bbk;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<Settings> settingsProvider;

  private final Provider<MeasurementHistoryStore> historyStoreProvider;

  public MainActivity_MembersInjector(Provider<Settings> settingsProvider,
      Provider<MeasurementHistoryStore> historyStoreProvider) {
    this.settingsProvider = settingsProvider;
    this.historyStoreProvider = historyStoreProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<Settings> settingsProvider,
      Provider<MeasurementHistoryStore> historyStoreProvider) {
    return new MainActivity_MembersInjector(settingsProvider, historyStoreProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Settings is assigned before historyStore; each injectMembers call fetches from the providers
    // again, so unscoped bindings give fresh objects per injection.
    injectSettings(instance, settingsProvider.get());
    injectHistoryStore(instance, historyStoreProvider.get());
  }

  public static void injectSettings(MainActivity instance, Settings settings) {
    instance.settings = settings;
  }

  public static void injectHistoryStore(MainActivity instance,
      MeasurementHistoryStore historyStore) {
    instance.historyStore = historyStore;
  }
}

/*
 * Creates BbkViewModel instances from seven dependency providers. The constructor stores the
 * providers, and each get() call asks every provider for a value in constructor order and hands
 * them to newInstance, which calls the BbkViewModel constructor. The factory caches nothing, so
 * every get() yields a new BbkViewModel. Whether the dependencies themselves are shared or fresh
 * depends on how each provider's binding is scoped. create is the static way to build the factory,
 * and newInstance also serves callers that already hold the dependencies.
 */
package se.cyvadex.bbk;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BbkViewModel_Factory implements Factory<BbkViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<Settings> settingsProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<DeviceDataCollector> deviceDataCollectorProvider;

  private final Provider<DeviceInformation> deviceInformationProvider;

  private final Provider<AgentWebSocketClient> agentClientProvider;

  private final Provider<MeasurementHistoryStore> historyStoreProvider;

  public BbkViewModel_Factory(Provider<Application> applicationProvider,
      Provider<Settings> settingsProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<DeviceDataCollector> deviceDataCollectorProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<AgentWebSocketClient> agentClientProvider,
      Provider<MeasurementHistoryStore> historyStoreProvider) {
    this.applicationProvider = applicationProvider;
    this.settingsProvider = settingsProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.deviceDataCollectorProvider = deviceDataCollectorProvider;
    this.deviceInformationProvider = deviceInformationProvider;
    this.agentClientProvider = agentClientProvider;
    this.historyStoreProvider = historyStoreProvider;
  }

  @Override
  public BbkViewModel get() {
    // The argument order must match newInstance and the BbkViewModel constructor parameter order;
    // swapping two providers of the same type would compile but wire the wrong values.
    return newInstance(applicationProvider.get(), settingsProvider.get(), networkMonitorProvider.get(), deviceDataCollectorProvider.get(), deviceInformationProvider.get(), agentClientProvider.get(), historyStoreProvider.get());
  }

  public static BbkViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<Settings> settingsProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<DeviceDataCollector> deviceDataCollectorProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<AgentWebSocketClient> agentClientProvider,
      Provider<MeasurementHistoryStore> historyStoreProvider) {
    return new BbkViewModel_Factory(applicationProvider, settingsProvider, networkMonitorProvider, deviceDataCollectorProvider, deviceInformationProvider, agentClientProvider, historyStoreProvider);
  }

  /**
   * Skips the providers entirely, so callers must supply every dependency themselves; nothing is
   * checked for null here.
   */
  public static BbkViewModel newInstance(Application application, Settings settings,
      NetworkMonitor networkMonitor, DeviceDataCollector deviceDataCollector,
      DeviceInformation deviceInformation, AgentWebSocketClient agentClient,
      MeasurementHistoryStore historyStore) {
    return new BbkViewModel(application, settings, networkMonitor, deviceDataCollector, deviceInformation, agentClient, historyStore);
  }
}

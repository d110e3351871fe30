/*
 * Supplies an AgentWebSocketClient for Dagger by calling AppModule.INSTANCE. Because this factory
 * needs no dependencies, create() returns one shared factory object to every caller.
 */
package se.cyvadex.bbk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import se.cyvadex.bbk.AgentWebSocketClient;

public final class AppModule_ProvideAgentWebSocketClientFactory implements Factory<AgentWebSocketClient> {
  @Override
  public AgentWebSocketClient get() {
    return provideAgentWebSocketClient();
  }

  public static AppModule_ProvideAgentWebSocketClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Throws a NullPointerException if the module method returns null, so callers never receive
   * null.
   */
  public static AgentWebSocketClient provideAgentWebSocketClient() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAgentWebSocketClient());
  }

  /**
   * The JVM builds INSTANCE once, the first time create() touches this holder class.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideAgentWebSocketClientFactory INSTANCE = new AppModule_ProvideAgentWebSocketClientFactory();
  }
}

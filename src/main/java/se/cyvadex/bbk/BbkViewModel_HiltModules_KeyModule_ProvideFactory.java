/*
 * Dagger factory for KeyModule's Boolean key set entry; get boxes KeyModule.provide's constant
 * true, and create always returns one shared instance.
 */
package se.cyvadex.bbk;

import dagger.internal.Factory;

public final class BbkViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BbkViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BbkViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built on first access to InstanceHolder, and JVM class
   * initialization guarantees exactly one instance even under concurrent calls.
   */
  private static final class InstanceHolder {
    private static final BbkViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BbkViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Registers BbkViewModel with Hilt's ViewModel lookup. BindsModule maps BbkViewModel.class to the
 * instance in HiltViewModelMap, and KeyModule adds a true entry under the same class key to the
 * key set. That key set marks the ViewModel as injectable.
 */
package se.cyvadex.bbk;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BbkViewModel_HiltModules {
  private BbkViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    /**
     * Private constructor; the module is abstract and is read only for its binding declaration.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BbkViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BbkViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BbkViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

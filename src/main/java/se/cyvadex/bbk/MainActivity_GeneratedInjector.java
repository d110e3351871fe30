/*
 * Injection hook that ActivityC implements to fill a MainActivity instance's injected fields.
 */
package se.cyvadex.bbk;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity MainActivity);
}

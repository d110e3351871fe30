/*
 * Declares the one injection hook, which SingletonC implements, for filling a BbkApplication
 * instance's injected members.
 */
package se.cyvadex.bbk;

public interface BbkApplication_GeneratedInjector {
  void injectBbkApplication(BbkApplication BbkApplication);
}

/*
 * Declares the single hook that fills the injected members of an existing MeasurementAgentService.
 */
package se.cyvadex.bbk.agent;

public interface MeasurementAgentService_GeneratedInjector {
  void injectMeasurementAgentService(MeasurementAgentService measurementAgentService);
}

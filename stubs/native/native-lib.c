/*
 * Stand-in for the measurement agent's native library "native-lib" (this host has none).
 * runAgent hands the service and its settings to the stand-in agent written in Kotlin
 * (stubs/agent/StandInAgent.kt), which runs until it is stopped, as the real agent does.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_se_cyvadex_bbk_agent_MeasurementAgentService_runAgent(JNIEnv *env, jobject service, jobject settings)
{
    jclass agent = (*env)->FindClass(env, "se/cyvadex/bbk/stubs/StandInAgent");
    if (agent == NULL) return; /* the pending ClassNotFoundException reaches the caller */
    jmethodID run = (*env)->GetStaticMethodID(env, agent, "run", "(Ljava/lang/Object;Ljava/util/HashMap;)V");
    if (run == NULL) return;
    (*env)->CallStaticVoidMethod(env, agent, run, service, settings);
}

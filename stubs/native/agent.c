/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17).
 * This is a JVMTI agent library, loaded with -agentpath; HotSpot resolves the library's native
 * methods from the Java_ symbols it exports. This file holds the agent's start: the JVMTI
 * environment, the capabilities and event callbacks the other files need, and the VMInit work
 * that the realtime JVM did at start-up.
 */
#include <string.h>
#include "rtvm.h"

JavaVM *rtvm_vm;
jvmtiEnv *rtvm_jvmti;

void rtvm_throw(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
		(*env)->DeleteLocalRef(env, cls);
	}
}

jclass rtvm_class(JNIEnv *env, jclass *cache, const char *name)
{
	if (*cache == NULL) {
		jclass local = (*env)->FindClass(env, name);
		if (local == NULL) {
			return NULL;
		}
		*cache = (jclass) (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
	}
	return *cache;
}

/* Marks the JVM as started for com.ibm.oti.vm.VM.completedInitialization(). */
static void set_vm_initialized(JNIEnv *env)
{
	jclass vm = (*env)->FindClass(env, "com/ibm/oti/vm/VM");
	if (vm == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jfieldID flag = (*env)->GetStaticFieldID(env, vm, "initialized", "Z");
	if (flag != NULL) {
		(*env)->SetStaticBooleanField(env, vm, flag, JNI_TRUE);
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, vm);
}

/* Initializes the named class through the system class loader, as the realtime JVM did at start-up. */
static void initialize_class(JNIEnv *env, const char *name)
{
	jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getSystem = (*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader",
			"()Ljava/lang/ClassLoader;");
	jmethodID forName = (*env)->GetStaticMethodID(env, classClass, "forName",
			"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
	jobject loader = (*env)->CallStaticObjectMethod(env, loaderClass, getSystem);
	if (!(*env)->ExceptionCheck(env)) {
		jstring className = (*env)->NewStringUTF(env, name);
		(*env)->CallStaticObjectMethod(env, classClass, forName, className, JNI_TRUE, loader);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
}

static void JNICALL on_vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
	set_vm_initialized(env);
	rtvm_mem_vm_init(jvmti, env);
	initialize_class(env, "com.ibm.realtime.trace.RealtimeTrace");
	initialize_class(env, "com.ibm.realtime.RealtimeInitializer");
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	rtvm_vm = vm;
	if ((*vm)->GetEnv(vm, (void **) &rtvm_jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		return JNI_ERR;
	}
	jvmtiCapabilities caps;
	memset(&caps, 0, sizeof caps);
	caps.can_signal_thread = 1;
	caps.can_suspend = 1;
	caps.can_tag_objects = 1;
	caps.can_generate_sampled_object_alloc_events = 1;
	caps.can_generate_breakpoint_events = 1;
	caps.can_generate_frame_pop_events = 1;
	caps.can_get_owned_monitor_info = 1;
	caps.can_get_owned_monitor_stack_depth_info = 1;
	caps.can_get_bytecodes = 1;
	/* ThreadStart from the start phase on, so the threads HotSpot starts early get a record too. */
	caps.can_generate_early_vmstart = 1;
	if ((*rtvm_jvmti)->AddCapabilities(rtvm_jvmti, &caps) != JVMTI_ERROR_NONE) {
		return JNI_ERR;
	}
	/* Every thread samples every allocation from its start; memspace.c filters by memory space. */
	(*rtvm_jvmti)->SetHeapSamplingInterval(rtvm_jvmti, 0);
	jvmtiEventCallbacks callbacks;
	memset(&callbacks, 0, sizeof callbacks);
	callbacks.VMInit = on_vm_init;
	callbacks.ThreadStart = rtvm_thread_start;
	callbacks.ThreadEnd = rtvm_thread_end;
	callbacks.SampledObjectAlloc = rtvm_mem_sampled_alloc;
	callbacks.ClassPrepare = rtvm_mem_class_prepare;
	callbacks.Breakpoint = rtvm_mem_breakpoint;
	callbacks.FramePop = rtvm_mem_frame_pop;
	(*rtvm_jvmti)->SetEventCallbacks(rtvm_jvmti, &callbacks, sizeof callbacks);
	(*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
	(*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
	(*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
	return JNI_OK;
}

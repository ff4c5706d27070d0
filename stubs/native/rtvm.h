/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17):
 * shared declarations of the JVMTI agent library librtvm.so. agent.c owns the JVMTI environment
 * and its event callbacks and hands each event to the file that does the work.
 */
#ifndef RTVM_H
#define RTVM_H

#include <jni.h>
#include <jvmti.h>

extern JavaVM *rtvm_vm;
extern jvmtiEnv *rtvm_jvmti;

/* Throws a new exception of the named class with the message. */
void rtvm_throw(JNIEnv *env, const char *className, const char *message);

/* A global reference to the named class, looked up once; NULL with an exception pending. */
jclass rtvm_class(JNIEnv *env, jclass *cache, const char *name);

/*
 * memspace.c: memory spaces and the allocation context.
 * A memory space ref is the address of the space's record; 0 is never a valid ref.
 */

/* At VMInit: creates the heap and immortal spaces and starts the class-initialization hook. */
void rtvm_mem_vm_init(jvmtiEnv *jvmti, JNIEnv *env);
/* While on, the calling thread's allocations are the stand-in's own and belong to no area. */
void rtvm_mem_quiet(int on);
/* The calling thread's current memory space (the heap space until the thread activates another). */
jlong rtvm_mem_current(void);
/* Makes ref the calling thread's current memory space. */
void rtvm_mem_activate(JNIEnv *env, jlong ref);
jlong rtvm_mem_heap(void);
jlong rtvm_mem_immortal(void);

void JNICALL rtvm_mem_sampled_alloc(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jobject object,
		jclass klass, jlong size);
void JNICALL rtvm_mem_class_prepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass);
void JNICALL rtvm_mem_breakpoint(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
		jlocation location);
void JNICALL rtvm_mem_frame_pop(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
		jboolean was_popped_by_exception);

/*
 * threads.c: thread entry and exit, priorities, daemon keeping, asynchronous interruption.
 */
void JNICALL rtvm_thread_start(jvmtiEnv *jvmti, JNIEnv *env, jthread thread);
void JNICALL rtvm_thread_end(jvmtiEnv *jvmti, JNIEnv *env, jthread thread);

#endif

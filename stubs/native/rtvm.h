/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17):
 * shared declarations of the JVMTI agent library librtvm.so. See agent.c.
 */
#ifndef RTVM_H
#define RTVM_H

#include <jni.h>
#include <jvmti.h>

extern JavaVM *rtvm_vm;
extern jvmtiEnv *rtvm_jvmti;

/* Throws a new exception of the named class with the message; returns nothing. */
void rtvm_throw(JNIEnv *env, const char *className, const char *message);

/* A global reference to the named class, looked up once; NULL with an exception pending. */
jclass rtvm_class(JNIEnv *env, jclass *cache, const char *name);

#endif

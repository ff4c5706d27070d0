/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17):
 * memory spaces and the allocation context. Natives of MemoryArea, HeapMemory, ImmortalMemory,
 * ScopedMemory, J9MemoryTotals and J9Utils.
 *
 * Objects stay on the Java heap. A memory space is a record of counts, placement, portals and
 * three lock objects; its ref is the record's address. Each thread has a current space (the heap
 * until it activates another). JVMTI SampledObjectAlloc, posted for every allocation, tags each
 * object allocated while a non-heap space is current with that space's ref, adds its size to the
 * space's consumed bytes, and charges the thread's allocation budgets (J9MemoryTotals). HotSpot
 * posts the event once the object is made: an object that does not fit in the space or in a
 * budget is refused by leaving an OutOfMemoryError pending in the callback, which the allocating
 * thread receives at that allocation (checked on 17 in interpreted and compiled code, reflection
 * and multi-dimensional arrays), and it is neither tagged nor counted.
 *
 * The objects of a scope whose class overrides finalize() are finalized by finalizeObjects: HotSpot
 * registers each with a java.lang.ref.Finalizer, made right after it on the same thread, and the
 * callback keeps that Finalizer; its runFinalizer runs the finalize() once and unlinks it, so that
 * HotSpot's finalizer thread does not run it again.
 *
 * The event is on for all threads from VMInit, with sampling interval 0, and filtered here.
 * Enabling it per thread only while needed loses objects on 17 (measured: 10% to 60% of 100000
 * objects allocated right after the enabling): a thread's TLAB keeps its full end until its next
 * slow-path allocation, and only then is the end set to the next sample point. With the event on
 * for all threads every TLAB ends at its top, so every allocation takes the slow path and is
 * seen; a collection at VMInit retires the TLABs handed out before. A thread that existed before
 * the interval became 0 also keeps counting down the gap drawn under the default interval
 * (512 KB on average) and misses allocations until it runs out, so the interval must already be
 * 0 in Agent_OnLoad. The price is paid by every allocation in the JVM: a small object costs about
 * 250 ns instead of 4 to 8 ns.
 *
 * Static initializers run with immortal memory current, as on the realtime JVM: a breakpoint at
 * the start of every <clinit> switches the thread to immortal memory, and the <clinit> frame's
 * FramePop switches it back; the thread's budgets are not charged meanwhile. Class loading
 * (ClassLoader.loadClass) and the linking of call sites and constants (MethodHandleNatives), which
 * HotSpot runs in Java on the program's thread, are hooked the same way: their objects are tagged
 * with the current space, but neither counted nor refused, since a failed link stays failed. The
 * natives of a class are bound when it is prepared, since HotSpot's lookup at the first call
 * allocates in the current space.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "rtvm.h"

#define SPACE_MAGIC 0x4d535043u

/*
 * One record serves every kind of space: on HotSpot heap, immortal, scoped and physical spaces
 * differ only in their size and base. The heap and immortal records are the two made at VMInit.
 */
typedef struct space {
	uint32_t magic;
	int dead;                       /* set by destroy0; the record stays, since tags may name it */
	jlong size, consumed, base;
	int refCount, termCount, resetWaitCount;
	jlong imaCount;
	int depth;
	jlong parent;
	jboolean fullyFinalized, destroyAfterFinalize;
	jobject area, portal, internalPortal;   /* global refs or NULL, swapped under slots */
	jobject resetLock, finLock, rcLock;     /* global refs to plain java.lang.Object monitors */
	jobject *finalizers;                    /* global refs to the Finalizers of a scope's objects */
	int finalizerCount, finalizerCapacity;  /* under slots */
	pthread_mutex_t slots;                  /* never held across a Java call */
} space_t;

static space_t *heap_space, *immortal_space;

/* The calling thread's current space; NULL is the heap. */
static __thread space_t *current;
/* Set while this file allocates objects of its own, which belong to no area. */
static __thread int quiet;

/*
 * The calling thread's allocation budgets (remaining bytes, -1 = no limit), set through
 * J9MemoryTotals and charged by the allocation callback, which refuses an allocation past the
 * immortal or current limit as the realtime JVM did. A thread starts with no limit (UNSET), and
 * the first setter call answers 0: J9MemoryTotals starts from 0 as the previous value, so that
 * nothing is counted as used. The heap-rate budget only counts, and stops at 0.
 */
#define UNSET (-2)
static __thread jlong immortal_left = UNSET, current_left = UNSET;
static __thread struct heap_rate {
	jlong left, rate, time, period;     /* rate in bytes per second, time and period in ms */
} heap_rate = { -1, -1, 0, 0 };

/* Saved spaces of the <clinit> and linking frames running on this thread, innermost last. */
static __thread space_t **clinit_saved;
static __thread int clinit_depth, clinit_capacity, linking_depth;

static jclass object_class, runtime_class, finalizer_class;
static jmethodID object_init, object_wait, object_notify_all;
static jmethodID runtime_get, runtime_total, runtime_free, runtime_max;
static jmethodID run_finalizer;
static jmethodID linking[16];   /* the JDK methods that load classes and link for HotSpot */
static int linking_count;
static jobject lang_access;     /* the JavaLangAccess that Finalizer.runFinalizer takes */

static jlong ref_of(space_t *s)
{
	return (jlong) (intptr_t) s;
}

/* The live space named by ref, or NULL with IllegalThreadStateException thrown. */
static space_t *space_of(JNIEnv *env, jlong ref)
{
	space_t *s = (space_t *) (intptr_t) ref;
	if (ref == 0 || ref % sizeof(void *) != 0 || s->magic != SPACE_MAGIC) {
		rtvm_throw(env, "java/lang/IllegalThreadStateException", "invalid memory space");
		return NULL;
	}
	if (__atomic_load_n(&s->dead, __ATOMIC_ACQUIRE)) {
		rtvm_throw(env, "java/lang/IllegalThreadStateException", "memory space destroyed");
		return NULL;
	}
	return s;
}

/* Looks up the classes and methods used here once; false with an exception pending. */
static int lookup_ids(JNIEnv *env)
{
	if (object_wait != NULL) {
		return 1;
	}
	if (rtvm_class(env, &object_class, "java/lang/Object") == NULL
			|| rtvm_class(env, &runtime_class, "java/lang/Runtime") == NULL) {
		return 0;
	}
	object_init = (*env)->GetMethodID(env, object_class, "<init>", "()V");
	object_notify_all = (*env)->GetMethodID(env, object_class, "notifyAll", "()V");
	runtime_get = (*env)->GetStaticMethodID(env, runtime_class, "getRuntime", "()Ljava/lang/Runtime;");
	runtime_total = (*env)->GetMethodID(env, runtime_class, "totalMemory", "()J");
	runtime_free = (*env)->GetMethodID(env, runtime_class, "freeMemory", "()J");
	runtime_max = (*env)->GetMethodID(env, runtime_class, "maxMemory", "()J");
	jmethodID wait = (*env)->GetMethodID(env, object_class, "wait", "(JI)V");
	if ((*env)->ExceptionCheck(env)) {
		return 0;
	}
	object_wait = wait;
	return 1;
}

/* A global ref to a new plain Object, allocated outside every area. */
static jobject new_lock(JNIEnv *env)
{
	quiet++;
	jobject local = (*env)->NewObject(env, object_class, object_init);
	quiet--;
	if (local == NULL) {
		return NULL;
	}
	jobject global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

/* A new space of the size; NULL with an exception pending. */
static space_t *space_new(JNIEnv *env, jlong size)
{
	if (!lookup_ids(env)) {
		return NULL;
	}
	space_t *s = calloc(1, sizeof *s);
	if (s == NULL) {
		rtvm_throw(env, "java/lang/OutOfMemoryError", "memory space record");
		return NULL;
	}
	s->size = size;
	s->resetLock = new_lock(env);
	s->finLock = s->resetLock != NULL ? new_lock(env) : NULL;
	s->rcLock = s->finLock != NULL ? new_lock(env) : NULL;
	if (s->rcLock == NULL) {
		if (s->resetLock != NULL) {
			(*env)->DeleteGlobalRef(env, s->resetLock);
		}
		if (s->finLock != NULL) {
			(*env)->DeleteGlobalRef(env, s->finLock);
		}
		free(s);
		return NULL;
	}
	pthread_mutex_init(&s->slots, NULL);
	s->magic = SPACE_MAGIC;
	return s;
}

/* Replaces the global ref in *slot by one to value (NULL clears it). */
static void swap_slot(JNIEnv *env, space_t *s, jobject *slot, jobject value)
{
	jobject fresh = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
	pthread_mutex_lock(&s->slots);
	jobject old = *slot;
	*slot = fresh;
	pthread_mutex_unlock(&s->slots);
	if (old != NULL) {
		(*env)->DeleteGlobalRef(env, old);
	}
}

/* A local ref to the object in *slot, or NULL. */
static jobject read_slot(JNIEnv *env, space_t *s, jobject *slot)
{
	pthread_mutex_lock(&s->slots);
	jobject local = *slot != NULL ? (*env)->NewLocalRef(env, *slot) : NULL;
	pthread_mutex_unlock(&s->slots);
	return local;
}

static jlong runtime_value(JNIEnv *env, jmethodID method)
{
	jobject runtime = (*env)->CallStaticObjectMethod(env, runtime_class, runtime_get);
	if ((*env)->ExceptionCheck(env)) {
		return 0;
	}
	jlong value = (*env)->CallLongMethod(env, runtime, method);
	if ((*env)->ExceptionCheck(env)) {
		value = 0;
	}
	(*env)->DeleteLocalRef(env, runtime);
	return value;
}

static jlong now_millis(void)
{
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	return (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

static int fits(jlong left, jlong size)
{
	return left < 0 || size <= left;
}

static void charge(jlong *left, jlong size)
{
	if (*left >= 0) {
		*left = *left > size ? *left - size : 0;
	}
}

/* Adds size to the space's consumed bytes if it fits in the space's size. */
static int take(space_t *s, jlong size)
{
	jlong used = __atomic_load_n(&s->consumed, __ATOMIC_RELAXED);
	do {
		if (size > s->size - used) {
			return 0;
		}
	} while (!__atomic_compare_exchange_n(&s->consumed, &used, used + size, 1, __ATOMIC_RELAXED,
			__ATOMIC_RELAXED));
	return 1;
}

/* Keeps a global ref to the Finalizer of an object allocated in the space. */
static void add_finalizer(JNIEnv *env, space_t *s, jobject finalizer)
{
	jobject global = (*env)->NewGlobalRef(env, finalizer);
	pthread_mutex_lock(&s->slots);
	if (s->finalizerCount == s->finalizerCapacity) {
		int capacity = s->finalizerCapacity == 0 ? 8 : s->finalizerCapacity * 2;
		jobject *grown = realloc(s->finalizers, capacity * sizeof *grown);
		if (grown != NULL) {
			s->finalizers = grown;
			s->finalizerCapacity = capacity;
		}
	}
	if (s->finalizerCount < s->finalizerCapacity) {
		s->finalizers[s->finalizerCount++] = global;
		global = NULL;
	}
	pthread_mutex_unlock(&s->slots);
	if (global != NULL) {
		(*env)->DeleteGlobalRef(env, global);
	}
}

/* Charges a heap allocation to the heap-rate budget, which is refilled every period. */
static void charge_heap_rate(jlong size)
{
	if (heap_rate.rate == -1) {
		return;
	}
	jlong now = now_millis();
	if (heap_rate.period > 0 && now - heap_rate.time >= heap_rate.period) {
		heap_rate.time += (now - heap_rate.time) / heap_rate.period * heap_rate.period;
		double allowance = (double) heap_rate.rate * heap_rate.period / 1000;
		heap_rate.left = allowance < (double) INT64_MAX ? (jlong) allowance : INT64_MAX;
	}
	charge(&heap_rate.left, size);
}

void rtvm_mem_quiet(int on)
{
	quiet += on ? 1 : -1;
}

jlong rtvm_mem_current(void)
{
	return ref_of(current != NULL ? current : heap_space);
}

void rtvm_mem_activate(JNIEnv *env, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		current = s == heap_space ? NULL : s;
	}
}

jlong rtvm_mem_heap(void)
{
	return ref_of(heap_space);
}

jlong rtvm_mem_immortal(void)
{
	return ref_of(immortal_space);
}

void JNICALL rtvm_mem_sampled_alloc(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jobject object,
		jclass klass, jlong size)
{
	space_t *s = current;
	if (quiet) {
		return;
	}
	if (s != NULL && s != immortal_space && (*env)->IsSameObject(env, klass, finalizer_class)) {
		/* The JVM's record of the object just made here, not one of the program's objects. */
		add_finalizer(env, s, object);
		return;
	}
	if (linking_depth > 0) {
		if (s != NULL) {
			(*jvmti)->SetTag(jvmti, object, ref_of(s));
		}
		return;
	}
	int budgeted = clinit_depth == 0;
	const char *refused = budgeted && (!fits(current_left, size)
			|| (s == immortal_space && !fits(immortal_left, size))) ? "allocation budget exceeded"
			: s != NULL && !take(s, size) ? "memory area full" : NULL;
	if (refused != NULL) {
		quiet++;
		rtvm_throw(env, "java/lang/OutOfMemoryError", refused);
		quiet--;
		return;
	}
	if (budgeted) {
		charge(&current_left, size);
		if (s == immortal_space) {
			charge(&immortal_left, size);
		}
	}
	if (s == NULL) {
		charge_heap_rate(size);
		return;
	}
	(*jvmti)->SetTag(jvmti, object, ref_of(s));
}

/* Sets a breakpoint at the start of the class's static initializer, if it has one. */
static void hook_clinit(jvmtiEnv *jvmti, jclass klass)
{
	jint count;
	jmethodID *methods;
	if ((*jvmti)->GetClassMethods(jvmti, klass, &count, &methods) != JVMTI_ERROR_NONE) {
		return;
	}
	for (jint i = 0; i < count; i++) {
		char *name;
		if ((*jvmti)->GetMethodName(jvmti, methods[i], &name, NULL, NULL) != JVMTI_ERROR_NONE) {
			continue;
		}
		int found = strcmp(name, "<clinit>") == 0;
		(*jvmti)->Deallocate(jvmti, (unsigned char *) name);
		if (found) {
			(*jvmti)->SetBreakpoint(jvmti, methods[i], 0);
			break;
		}
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) methods);
}

/* Appends the JNI short-name form of text up to end (class or method name) to symbol. */
static size_t mangle(char *symbol, size_t length, size_t capacity, const char *text, char end)
{
	for (; *text != end && *text != '\0' && length + 8 < capacity; text++) {
		unsigned char c = *text;
		if (isalnum(c) || c == '/') {
			symbol[length++] = c == '/' ? '_' : c;
		} else {
			length += snprintf(symbol + length, capacity - length, c == '_' ? "_1" : "_0%04x", c);
		}
	}
	symbol[length] = '\0';
	return length;
}

/*
 * Binds the class's native methods to this library's Java_ functions of their short names.
 * HotSpot would link each at its first call through ClassLoader.findNative, which allocates in
 * the caller's current area and fails when that area is full.
 */
static void bind_natives(jvmtiEnv *jvmti, JNIEnv *env, jclass klass)
{
	static void *self;
	jint count;
	jmethodID *methods;
	char *classSig = NULL;
	Dl_info info;
	if (self == NULL && dladdr((void *) bind_natives, &info) != 0) {
		self = dlopen(info.dli_fname, RTLD_LAZY | RTLD_NOLOAD);
	}
	if (self == NULL || (*jvmti)->GetClassMethods(jvmti, klass, &count, &methods) != JVMTI_ERROR_NONE) {
		return;
	}
	for (jint i = 0; i < count; i++) {
		jboolean isNative;
		char *name, *sig, symbol[512];
		if ((*jvmti)->IsMethodNative(jvmti, methods[i], &isNative) != JVMTI_ERROR_NONE || !isNative
				|| (classSig == NULL && (*jvmti)->GetClassSignature(jvmti, klass, &classSig, NULL)
						!= JVMTI_ERROR_NONE)
				|| (*jvmti)->GetMethodName(jvmti, methods[i], &name, &sig, NULL) != JVMTI_ERROR_NONE) {
			continue;
		}
		size_t length = mangle(symbol, snprintf(symbol, sizeof symbol, "Java_"), sizeof symbol, classSig + 1, ';');
		mangle(symbol, mangle(symbol, length, sizeof symbol, "/", '\0'), sizeof symbol, name, '\0');
		JNINativeMethod method = { name, sig, dlsym(self, symbol) };
		if (method.fnPtr != NULL) {
			(*env)->RegisterNatives(env, klass, &method, 1);
		}
		(*jvmti)->Deallocate(jvmti, (unsigned char *) name);
		(*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) classSig);
	(*jvmti)->Deallocate(jvmti, (unsigned char *) methods);
}

void JNICALL rtvm_mem_class_prepare(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass klass)
{
	hook_clinit(jvmti, klass);
	bind_natives(jvmti, env, klass);
}

/* Sets a breakpoint at the start of the class's methods named in names (" a b "). */
static void hook_linking(jvmtiEnv *jvmti, JNIEnv *env, const char *className, const char *names)
{
	jint count;
	jmethodID *methods;
	jclass klass = (*env)->FindClass(env, className);
	if (klass == NULL || (*jvmti)->GetClassMethods(jvmti, klass, &count, &methods) != JVMTI_ERROR_NONE) {
		(*env)->ExceptionClear(env);
		return;
	}
	for (jint i = 0; i < count; i++) {
		char *name, key[64];
		if ((*jvmti)->GetMethodName(jvmti, methods[i], &name, NULL, NULL) != JVMTI_ERROR_NONE) {
			continue;
		}
		snprintf(key, sizeof key, " %s ", name);
		if (strstr(names, key) != NULL && linking_count < (int) (sizeof linking / sizeof *linking)
				&& (*jvmti)->SetBreakpoint(jvmti, methods[i], 0) == JVMTI_ERROR_NONE) {
			linking[linking_count++] = methods[i];
		}
		(*jvmti)->Deallocate(jvmti, (unsigned char *) name);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) methods);
	(*env)->DeleteLocalRef(env, klass);
}

static int is_linking(jmethodID method)
{
	int found = 0;
	for (int i = 0; i < linking_count; i++) {
		found |= method == linking[i];
	}
	return found;
}

/*
 * A static initializer starts: immortal memory is current until its frame pops. A linking method
 * starts: the thread's allocations are not counted until its frame pops.
 */
void JNICALL rtvm_mem_breakpoint(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
		jlocation location)
{
	if (clinit_depth == clinit_capacity) {
		int capacity = clinit_capacity == 0 ? 8 : clinit_capacity * 2;
		space_t **saved = realloc(clinit_saved, capacity * sizeof *saved);
		if (saved == NULL) {
			return;
		}
		clinit_saved = saved;
		clinit_capacity = capacity;
	}
	if (clinit_depth == 0) {
		(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_FRAME_POP, thread);
	}
	if ((*jvmti)->NotifyFramePop(jvmti, thread, 0) != JVMTI_ERROR_NONE) {
		if (clinit_depth == 0) {
			(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_DISABLE, JVMTI_EVENT_FRAME_POP, thread);
		}
		return;
	}
	clinit_saved[clinit_depth++] = current;
	if (is_linking(method)) {
		linking_depth++;
	} else {
		current = immortal_space;
	}
}

/* A hooked frame pops, normally or by an exception: its thread's space is restored. */
void JNICALL rtvm_mem_frame_pop(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jmethodID method,
		jboolean was_popped_by_exception)
{
	if (clinit_depth == 0) {
		return;
	}
	current = clinit_saved[--clinit_depth];
	linking_depth -= is_linking(method);
	if (clinit_depth == 0) {
		(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_DISABLE, JVMTI_EVENT_FRAME_POP, thread);
		free(clinit_saved);
		clinit_saved = NULL;
		clinit_capacity = 0;
	}
}

/* Looks up Finalizer, its runFinalizer and the JavaLangAccess that it takes; false with an exception pending. */
static int lookup_finalizer(JNIEnv *env)
{
	jclass secrets = (*env)->FindClass(env, "jdk/internal/access/SharedSecrets");
	if (secrets == NULL || rtvm_class(env, &finalizer_class, "java/lang/ref/Finalizer") == NULL) {
		return 0;
	}
	run_finalizer = (*env)->GetMethodID(env, finalizer_class, "runFinalizer",
			"(Ljdk/internal/access/JavaLangAccess;)V");
	jmethodID get = run_finalizer != NULL ? (*env)->GetStaticMethodID(env, secrets, "getJavaLangAccess",
			"()Ljdk/internal/access/JavaLangAccess;") : NULL;
	jobject access = get != NULL ? (*env)->CallStaticObjectMethod(env, secrets, get) : NULL;
	if ((*env)->ExceptionCheck(env) || access == NULL) {
		return 0;
	}
	lang_access = (*env)->NewGlobalRef(env, access);
	return 1;
}

void rtvm_mem_vm_init(jvmtiEnv *jvmti, JNIEnv *env)
{
	heap_space = space_new(env, 0);
	immortal_space = space_new(env, 0);
	if (heap_space == NULL || immortal_space == NULL) {
		(*env)->ExceptionDescribe(env);
		return;
	}
	immortal_space->size = runtime_value(env, runtime_max);
	if (!lookup_finalizer(env)) {
		(*env)->ExceptionDescribe(env);
	}
	/* Also needed in Agent_OnLoad, for the threads started before VMInit (see the top of the file). */
	(*jvmti)->SetHeapSamplingInterval(jvmti, 0);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, NULL);
	/* A collection retires the TLABs handed out before the event was on (see the top of the file). */
	(*jvmti)->ForceGarbageCollection(jvmti);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_BREAKPOINT, NULL);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
	hook_linking(jvmti, env, "java/lang/ClassLoader", " loadClass ");
	hook_linking(jvmti, env, "java/lang/invoke/MethodHandleNatives",
			" linkCallSite linkDynamicConstant linkMethod linkMethodHandleConstant findMethodHandleType ");
	/* Classes prepared before the ClassPrepare hook and not yet initialized. */
	jint count;
	jclass *classes;
	if ((*jvmti)->GetLoadedClasses(jvmti, &count, &classes) != JVMTI_ERROR_NONE) {
		return;
	}
	(*env)->EnsureLocalCapacity(env, count);
	for (jint i = 0; i < count; i++) {
		jint status;
		if ((*jvmti)->GetClassStatus(jvmti, classes[i], &status) == JVMTI_ERROR_NONE
				&& (status & JVMTI_CLASS_STATUS_PREPARED)
				&& !(status & (JVMTI_CLASS_STATUS_INITIALIZED | JVMTI_CLASS_STATUS_ERROR
						| JVMTI_CLASS_STATUS_ARRAY | JVMTI_CLASS_STATUS_PRIMITIVE))) {
			hook_clinit(jvmti, classes[i]);
		}
		(*env)->DeleteLocalRef(env, classes[i]);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *) classes);
}

/*
 * javax.realtime.MemoryArea
 */

/* The area of the space the object was allocated in: its tag, or the heap when untagged. */
JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryAreaImplStatic(JNIEnv *env, jclass cls,
		jobject object)
{
	jlong tag = 0;
	if (object == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
		return NULL;
	}
	(*rtvm_jvmti)->GetTag(rtvm_jvmti, object, &tag);
	space_t *s = tag != 0 ? (space_t *) (intptr_t) tag : heap_space;
	return read_slot(env, s, &s->area);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryAreaFromRef(JNIEnv *env, jclass cls,
		jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? read_slot(env, s, &s->area) : NULL;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getCurrentAreaRef(JNIEnv *env, jclass cls)
{
	return rtvm_mem_current();
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_activateImpl0(JNIEnv *env, jclass cls, jlong ref)
{
	rtvm_mem_activate(env, ref);
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_assign_1base0(JNIEnv *env, jclass cls, jlong ref,
		jlong base)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		s->base = base;
	}
}

/* Immortal and physical spaces get the same record as scoped ones; a physical one gets its base later. */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_create0(JNIEnv *env, jclass cls, jlong size,
		jboolean immortal, jboolean physical)
{
	return ref_of(space_new(env, size));
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getSize0(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s == NULL) {
		return 0;
	}
	return s == heap_space ? runtime_value(env, runtime_total) : s->size;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryRemaining0(JNIEnv *env, jclass cls,
		jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s == NULL) {
		return 0;
	}
	if (s == heap_space) {
		return runtime_value(env, runtime_free);
	}
	return s->size - __atomic_load_n(&s->consumed, __ATOMIC_RELAXED);
}

/* The space made by rtvm_mem_vm_init, whose area becomes the calling singleton. */
static jlong initialize_singleton(JNIEnv *env, jobject self, space_t *s)
{
	if (s == NULL) {
		rtvm_throw(env, "java/lang/IllegalStateException", "memory spaces not created");
		return 0;
	}
	swap_slot(env, s, &s->area, self);
	return ref_of(s);
}

JNIEXPORT jlong JNICALL Java_javax_realtime_HeapMemory_initializeImpl0(JNIEnv *env, jobject self)
{
	return initialize_singleton(env, self, heap_space);
}

JNIEXPORT jlong JNICALL Java_javax_realtime_ImmortalMemory_initializeImpl0(JNIEnv *env, jobject self)
{
	return initialize_singleton(env, self, immortal_space);
}

/*
 * javax.realtime.ScopedMemory
 */

#define SCOPED(name) Java_javax_realtime_ScopedMemory_##name

/* Adds alteration to the count and returns the new value. */
static jint alter(JNIEnv *env, jlong ref, size_t offset, jint alteration)
{
	space_t *s = space_of(env, ref);
	if (s == NULL) {
		return 0;
	}
	return __atomic_add_fetch((int *) ((char *) s + offset), alteration, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL SCOPED(getInitialMemoryAreaCountImpl)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_load_n(&s->imaCount, __ATOMIC_SEQ_CST) : 0;
}

JNIEXPORT void JNICALL SCOPED(incInitialMemoryAreaCountImpl)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_add_fetch(&s->imaCount, 1, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT void JNICALL SCOPED(decInitialMemoryAreaCountImpl)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_sub_fetch(&s->imaCount, 1, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT void JNICALL SCOPED(setMemoryAreaForMemorySpace)(JNIEnv *env, jclass cls, jlong ref, jobject area)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		swap_slot(env, s, &s->area, area);
	}
}

/* The lock objects: JNI monitors, re-entrant, entered in one native and exited in another. */
#define LOCK_NATIVES(acquire, release, field) \
JNIEXPORT void JNICALL SCOPED(acquire)(JNIEnv *env, jclass cls, jlong ref) \
{ \
	space_t *s = space_of(env, ref); \
	if (s != NULL) { \
		(*env)->MonitorEnter(env, s->field); \
	} \
} \
JNIEXPORT void JNICALL SCOPED(release)(JNIEnv *env, jclass cls, jlong ref) \
{ \
	space_t *s = space_of(env, ref); \
	if (s != NULL) { \
		(*env)->MonitorExit(env, s->field); \
	} \
}

LOCK_NATIVES(acquireResetLock, releaseResetLock, resetLock)
LOCK_NATIVES(acquireFinalizationLockImpl, releaseFinalizationLockImpl, finLock)
LOCK_NATIVES(acquireRefCountLock, releaseRefCountLock, rcLock)

JNIEXPORT void JNICALL SCOPED(notifyAllRefCountLock)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		(*env)->CallVoidMethod(env, s->rcLock, object_notify_all);
	}
}

/*
 * Object.wait releases every level the thread holds and takes them all back; an interrupt leaves
 * InterruptedException pending for the Java caller, and timeout 0 waits without limit.
 */
JNIEXPORT void JNICALL SCOPED(waitOnRefCountLock)(JNIEnv *env, jclass cls, jlong ref, jlong timeout,
		jint nanos)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		(*env)->CallVoidMethod(env, s->rcLock, object_wait, timeout, nanos);
	}
}

JNIEXPORT jint JNICALL SCOPED(alterResetWaitCount)(JNIEnv *env, jclass cls, jlong ref, jint alteration)
{
	return alter(env, ref, offsetof(space_t, resetWaitCount), alteration);
}

JNIEXPORT jint JNICALL SCOPED(alterTermCount)(JNIEnv *env, jclass cls, jlong ref, jint alteration)
{
	return alter(env, ref, offsetof(space_t, termCount), alteration);
}

JNIEXPORT jint JNICALL SCOPED(alterRefCount)(JNIEnv *env, jclass cls, jlong ref, jint alteration)
{
	return alter(env, ref, offsetof(space_t, refCount), alteration);
}

JNIEXPORT void JNICALL SCOPED(setPortal)(JNIEnv *env, jclass cls, jlong ref, jobject portal)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		swap_slot(env, s, &s->portal, portal);
	}
}

JNIEXPORT jobject JNICALL SCOPED(getPortal)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? read_slot(env, s, &s->portal) : NULL;
}

JNIEXPORT jobject JNICALL SCOPED(getInternalPortal)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? read_slot(env, s, &s->internalPortal) : NULL;
}

JNIEXPORT void JNICALL SCOPED(setInternalPortal)(JNIEnv *env, jclass cls, jlong ref, jobject portal)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		swap_slot(env, s, &s->internalPortal, portal);
	}
}

JNIEXPORT jboolean JNICALL SCOPED(isFullyFinalized)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_load_n(&s->fullyFinalized, __ATOMIC_SEQ_CST) : JNI_FALSE;
}

JNIEXPORT void JNICALL SCOPED(setFullyFinalized)(JNIEnv *env, jclass cls, jlong ref, jboolean value)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_store_n(&s->fullyFinalized, value, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT jboolean JNICALL SCOPED(destroyAfterFinalize)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_load_n(&s->destroyAfterFinalize, __ATOMIC_SEQ_CST) : JNI_FALSE;
}

JNIEXPORT void JNICALL SCOPED(setDestroyAfterFinalize)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_store_n(&s->destroyAfterFinalize, JNI_TRUE, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT jint JNICALL SCOPED(getDepth)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_load_n(&s->depth, __ATOMIC_SEQ_CST) : 0;
}

JNIEXPORT void JNICALL SCOPED(setDepth)(JNIEnv *env, jclass cls, jlong ref, jint depth)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_store_n(&s->depth, depth, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT void JNICALL SCOPED(setParent0)(JNIEnv *env, jclass cls, jlong ref, jlong parent)
{
	space_t *s = space_of(env, ref);
	if (s != NULL) {
		__atomic_store_n(&s->parent, parent, __ATOMIC_SEQ_CST);
	}
}

JNIEXPORT jlong JNICALL SCOPED(getParent)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_load_n(&s->parent, __ATOMIC_SEQ_CST) : 0;
}

/*
 * Marks the space dead and drops its references. The record itself stays, since objects may
 * still be tagged with it. Returns the bytes that were allocated in it.
 */
JNIEXPORT jlong JNICALL SCOPED(destroy0)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s == NULL) {
		return 0;
	}
	__atomic_store_n(&s->dead, 1, __ATOMIC_RELEASE);
	swap_slot(env, s, &s->area, NULL);
	swap_slot(env, s, &s->portal, NULL);
	swap_slot(env, s, &s->internalPortal, NULL);
	(*env)->DeleteGlobalRef(env, s->resetLock);
	(*env)->DeleteGlobalRef(env, s->finLock);
	(*env)->DeleteGlobalRef(env, s->rcLock);
	s->resetLock = s->finLock = s->rcLock = NULL;
	return __atomic_load_n(&s->consumed, __ATOMIC_RELAXED);
}

/* The space is empty again. Returns the bytes that were allocated in it. */
JNIEXPORT jlong JNICALL SCOPED(reset0)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	return s != NULL ? __atomic_exchange_n(&s->consumed, 0, __ATOMIC_RELAXED) : 0;
}

/*
 * Runs the finalize() of the space's objects whose class overrides it, with the space current.
 * Returns whether the finalizers allocated more such objects in the space.
 */
JNIEXPORT jboolean JNICALL SCOPED(finalizeObjects)(JNIEnv *env, jclass cls, jlong ref)
{
	space_t *s = space_of(env, ref);
	if (s == NULL || lang_access == NULL) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&s->slots);
	jobject *finalizers = s->finalizers;
	int count = s->finalizerCount;
	s->finalizers = NULL;
	s->finalizerCount = s->finalizerCapacity = 0;
	pthread_mutex_unlock(&s->slots);
	space_t *saved = current;
	current = s;
	for (int i = 0; i < count; i++) {
		if (!(*env)->ExceptionCheck(env)) {
			(*env)->CallVoidMethod(env, finalizers[i], run_finalizer, lang_access);
		}
		(*env)->DeleteGlobalRef(env, finalizers[i]);
	}
	current = saved;
	free(finalizers);
	pthread_mutex_lock(&s->slots);
	jboolean more = s->finalizerCount > 0;
	pthread_mutex_unlock(&s->slots);
	return more;
}

/*
 * The calling thread's fast scope check. The depth tuned the realtime JVM's assignment barrier,
 * which HotSpot does not have, so only the setting is kept.
 */
static __thread jboolean fast_check;

JNIEXPORT jboolean JNICALL SCOPED(setFastScopeCheck0)(JNIEnv *env, jclass cls, jint depth, jboolean fast)
{
	jboolean previous = fast_check;
	fast_check = fast;
	return previous;
}

/*
 * javax.realtime.J9MemoryTotals: each sets the calling thread's budget and returns the previous
 * remaining bytes (-1 = no limit, 0 at a thread's first call).
 */

static jlong set_limit(jlong *left, jlong remaining)
{
	jlong previous = *left;
	*left = remaining;
	return previous == UNSET ? 0 : previous;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_J9MemoryTotals_setImmortalAllocationLimit0(JNIEnv *env,
		jclass cls, jlong remaining)
{
	return set_limit(&immortal_left, remaining);
}

JNIEXPORT jlong JNICALL Java_javax_realtime_J9MemoryTotals_setCurrentAllocationLimit0(JNIEnv *env,
		jclass cls, jlong remaining)
{
	return set_limit(&current_left, remaining);
}

/*
 * The heap allocation-rate budget: remaining bytes in the period that started at time (ms, as
 * System.currentTimeMillis), refilled to rate (bytes per second) times period (ms) each period.
 * Rate -1 turns it off.
 */
JNIEXPORT jlong JNICALL Java_javax_realtime_J9MemoryTotals_setHeapAllocationLimit0(JNIEnv *env,
		jclass cls, jlong remaining, jlong rate, jlong time, jlong period)
{
	charge_heap_rate(0);
	jlong previous = heap_rate.left;
	if (rate == -1) {
		heap_rate.left = -1;
		heap_rate.rate = -1;
	} else {
		heap_rate.left = remaining;
		heap_rate.rate = rate;
		heap_rate.time = time;
		heap_rate.period = period;
	}
	return previous;
}

/*
 * javax.realtime.J9Utils
 */

static pthread_mutex_t fields_lock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID *fields;
static jint field_count, field_capacity;

/* A NUL-terminated copy of the bytes, or NULL with an exception pending. */
static char *copy_bytes(JNIEnv *env, jbyteArray bytes)
{
	if (bytes == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
		return NULL;
	}
	jsize length = (*env)->GetArrayLength(env, bytes);
	char *copy = malloc(length + 1);
	if (copy == NULL) {
		rtvm_throw(env, "java/lang/OutOfMemoryError", NULL);
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) copy);
	copy[length] = '\0';
	return copy;
}

/* The index in this file's table of the instance field's JNI field ID. */
JNIEXPORT jint JNICALL Java_javax_realtime_J9Utils_getFieldOffset(JNIEnv *env, jclass cls, jclass c,
		jbyteArray name, jbyteArray sig)
{
	if (c == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
		return -1;
	}
	char *fieldName = copy_bytes(env, name);
	char *fieldSig = fieldName != NULL ? copy_bytes(env, sig) : NULL;
	jfieldID field = fieldSig != NULL ? (*env)->GetFieldID(env, c, fieldName, fieldSig) : NULL;
	free(fieldName);
	free(fieldSig);
	if (field == NULL) {
		return -1;
	}
	jint index = -1;
	pthread_mutex_lock(&fields_lock);
	for (jint i = 0; i < field_count; i++) {
		if (fields[i] == field) {
			index = i;
		}
	}
	if (index == -1) {
		if (field_count == field_capacity) {
			jint capacity = field_capacity == 0 ? 8 : field_capacity * 2;
			jfieldID *grown = realloc(fields, capacity * sizeof *grown);
			if (grown != NULL) {
				fields = grown;
				field_capacity = capacity;
			}
		}
		if (field_count < field_capacity) {
			index = field_count++;
			fields[index] = field;
		}
	}
	pthread_mutex_unlock(&fields_lock);
	if (index == -1) {
		rtvm_throw(env, "java/lang/OutOfMemoryError", NULL);
	}
	return index;
}

JNIEXPORT void JNICALL Java_javax_realtime_J9Utils_setReferenceField(JNIEnv *env, jclass cls, jobject obj,
		jint index, jobject value)
{
	pthread_mutex_lock(&fields_lock);
	jfieldID field = index >= 0 && index < field_count ? fields[index] : NULL;
	pthread_mutex_unlock(&fields_lock);
	if (obj == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
	} else if (field == NULL) {
		rtvm_throw(env, "java/lang/IllegalArgumentException", "unknown field offset");
	} else {
		(*env)->SetObjectField(env, obj, field, value);
	}
}

/* The object's identity hash, as JVMTI reports it, above bit 32 so that it is never 0. */
JNIEXPORT jlong JNICALL Java_javax_realtime_J9Utils_getMonitorOfObjectImpl(JNIEnv *env, jclass cls,
		jobject object)
{
	jint hash;
	if (object == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
		return 0;
	}
	if ((*rtvm_jvmti)->GetObjectHashCode(rtvm_jvmti, object, &hash) != JVMTI_ERROR_NONE) {
		rtvm_throw(env, "java/lang/InternalError", "GetObjectHashCode");
		return 0;
	}
	return (jlong) (uint32_t) hash | (1LL << 32);
}

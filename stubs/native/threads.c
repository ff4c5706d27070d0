/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17): the
 * thread side. A JVMTI ThreadStart hook runs every started RealtimeThread through its private
 * runImpl() and threadCleanup(), as the realtime JVM did. Each thread gets a record in JVMTI
 * thread-local storage: its OS tid, its RTSJ priority and its daemon-keeper mark. Also here: the
 * natives of both RealtimeThread classes and of PriorityParameters, the timer and signal-handler
 * priorities, asynchronous interruption, thread binding and the lock queries.
 *
 * RTSJ priorities (11..38, system threads above) live in the record and are never written into
 * java.lang.Thread, which takes 1..10 only. They become real as the OS thread's nice value. No
 * SCHED_FIFO: on two cores a spinning FIFO thread starves HotSpot's own threads.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <pthread.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>
#include <classfile_constants.h>
#include "rtvm.h"

/* The record of one live thread. Other threads read it only under rec_lock; ThreadEnd frees it. */
typedef struct thread_rec {
	pid_t tid;
	int priority;	/* the RTSJ priority last applied; 0 before the first */
	int keeping;	/* marked non-daemon by setDaemonRealtime(false) */
} thread_rec;

static pthread_mutex_t rec_lock = PTHREAD_MUTEX_INITIALIZER;

/*
 * Cached the first time a RealtimeThread is constructed (getThreadLock). rt is stored last, so a
 * non-NULL rt means the rest is in place. stillborn stays NULL on a JDK without that field.
 */
static struct {
	jclass rt;
	jobject loader;		/* RealtimeThread's defining loader, for classes looked up later */
	jmethodID runImpl, threadCleanup;
	jfieldID fromScope, schedulingParms, tid, stillborn;
} ids;
static pthread_mutex_t ids_lock = PTHREAD_MUTEX_INITIALIZER;

static jclass thread_class, rt_class, object_class, class_class, lock_support_class;
static jclass scoped_class, pp_class, sched_class, handler_class;
static jmethodID reset_thread_area;	/* ScopedMemory.resetThreadObjectAreaIfLast() */
static jfieldID pp_priority;		/* PriorityParameters.priority */

/* PriorityScheduler.NORM_PRIORITY and SERVER_BASE_PRIORITY, read once. */
static int sched_read, norm_priority, server_base_priority;

/* The CPU mask given to bindJavaThreads, applied to every thread that starts later; 0 = none. */
static jlong bind_mask;

/* The limit given to RealtimeSystem.setMaximumConcurrentLocks, and whether it is hard. */
static int max_locks;
static int max_locks_hard;

static jboolean is_current(JNIEnv *env, jthread thread)
{
	jthread current = NULL;
	(*rtvm_jvmti)->GetCurrentThread(rtvm_jvmti, &current);
	jboolean same = (*env)->IsSameObject(env, thread, current);
	(*env)->DeleteLocalRef(env, current);
	return same;
}

/* All live threads as local refs (released with free_threads); NULL and 0 on failure. */
static jthread *live_threads(JNIEnv *env, jint *count)
{
	jthread *threads = NULL;
	if ((*rtvm_jvmti)->GetAllThreads(rtvm_jvmti, count, &threads) != JVMTI_ERROR_NONE) {
		*count = 0;
		return NULL;
	}
	(*env)->EnsureLocalCapacity(env, *count);
	return threads;
}

static void free_threads(JNIEnv *env, jthread *threads, jint count)
{
	for (jint i = 0; i < count; i++) {
		(*env)->DeleteLocalRef(env, threads[i]);
	}
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) threads);
}

/* Looks up RealtimeThread and the members the thread hook uses; 0 with an exception pending. */
static int cache_ids(JNIEnv *env)
{
	static int warned;
	if (__atomic_load_n(&ids.rt, __ATOMIC_ACQUIRE) != NULL) {
		return 1;
	}
	pthread_mutex_lock(&ids_lock);
	if (ids.rt == NULL && rtvm_class(env, &thread_class, "java/lang/Thread") != NULL
			&& rtvm_class(env, &rt_class, "javax/realtime/RealtimeThread") != NULL
			&& rtvm_class(env, &class_class, "java/lang/Class") != NULL) {
		jclass rt = rt_class;
		ids.tid = (*env)->GetFieldID(env, thread_class, "tid", "J");
		ids.stillborn = ids.tid ? (*env)->GetFieldID(env, thread_class, "stillborn", "Z") : NULL;
		if (ids.stillborn == NULL && ids.tid != NULL) {
			(*env)->ExceptionClear(env);
			if (!warned) {
				warned = 1;
				fprintf(stderr, "librtvm: java.lang.Thread has no field stillborn (this stand-in "
						"needs JDK 17); RealtimeThreads run run() directly, without runImpl() "
						"and threadCleanup()\n");
			}
		}
		ids.runImpl = ids.tid ? (*env)->GetMethodID(env, rt, "runImpl", "()V") : NULL;
		ids.threadCleanup = ids.runImpl ? (*env)->GetMethodID(env, rt, "threadCleanup", "()V") : NULL;
		ids.fromScope = ids.threadCleanup ? (*env)->GetFieldID(env, rt, "fromScope", "Z") : NULL;
		ids.schedulingParms = ids.fromScope ? (*env)->GetFieldID(env, rt, "schedulingParms",
				"Ljavax/realtime/SchedulingParameters;") : NULL;
		jmethodID getLoader = ids.schedulingParms ? (*env)->GetMethodID(env, class_class,
				"getClassLoader", "()Ljava/lang/ClassLoader;") : NULL;
		jobject loader = getLoader ? (*env)->CallObjectMethod(env, rt, getLoader) : NULL;
		if (getLoader != NULL && !(*env)->ExceptionCheck(env)) {
			ids.loader = loader ? (*env)->NewGlobalRef(env, loader) : NULL;
			__atomic_store_n(&ids.rt, rt, __ATOMIC_RELEASE);
		}
	}
	pthread_mutex_unlock(&ids_lock);
	return __atomic_load_n(&ids.rt, __ATOMIC_ACQUIRE) != NULL;
}

/*
 * The named class (dotted name) through RealtimeThread's loader, without initializing it, so the
 * thread hook, which runs with no Java frame, finds the library's classes and not the system's.
 */
static jclass load_class(JNIEnv *env, jclass *cache, const char *name)
{
	static jmethodID forName;
	if (*cache != NULL) {
		return *cache;
	}
	if (forName == NULL) {
		forName = (*env)->GetStaticMethodID(env, class_class, "forName",
				"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
		if (forName == NULL) {
			return NULL;
		}
	}
	jstring s = (*env)->NewStringUTF(env, name);
	jclass c = s ? (*env)->CallStaticObjectMethod(env, class_class, forName, s, JNI_FALSE, ids.loader) : NULL;
	if (!(*env)->ExceptionCheck(env) && c != NULL) {
		*cache = (jclass) (*env)->NewGlobalRef(env, c);
	}
	return *cache;
}

/* Reads the PriorityScheduler constants the priority mapping rests on; 0 with an exception pending. */
static int sched_constants(JNIEnv *env)
{
	if (__atomic_load_n(&sched_read, __ATOMIC_ACQUIRE)) {
		return 1;
	}
	/* Inside a native FindClass uses the caller's loader; in the thread hook ids is always set. */
	jclass c = __atomic_load_n(&ids.rt, __ATOMIC_ACQUIRE)
			? load_class(env, &sched_class, "javax.realtime.PriorityScheduler")
			: rtvm_class(env, &sched_class, "javax/realtime/PriorityScheduler");
	jfieldID norm = c ? (*env)->GetStaticFieldID(env, c, "NORM_PRIORITY", "I") : NULL;
	jfieldID base = norm ? (*env)->GetStaticFieldID(env, c, "SERVER_BASE_PRIORITY", "I") : NULL;
	if (base == NULL) {
		return 0;
	}
	norm_priority = (*env)->GetStaticIntField(env, c, norm);
	server_base_priority = (*env)->GetStaticIntField(env, c, base);
	__atomic_store_n(&sched_read, 1, __ATOMIC_RELEASE);
	return 1;
}

static thread_rec *new_rec(void)
{
	thread_rec *rec = calloc(1, sizeof *rec);
	if (rec != NULL) {
		rec->tid = (pid_t) syscall(SYS_gettid);
	}
	return rec;
}

/* Gives the calling thread a record if it has none: the main thread and attached native threads. */
static void ensure_own_rec(void)
{
	thread_rec *rec = NULL;
	(*rtvm_jvmti)->GetThreadLocalStorage(rtvm_jvmti, NULL, (void **) &rec);
	if (rec == NULL && (rec = new_rec()) != NULL) {
		pthread_mutex_lock(&rec_lock);
		(*rtvm_jvmti)->SetThreadLocalStorage(rtvm_jvmti, NULL, rec);
		pthread_mutex_unlock(&rec_lock);
	}
}

/*
 * Takes rec_lock and returns the record of thread (NULL: the calling thread), or NULL when that
 * thread is not alive or has none. The caller releases rec_lock.
 */
static thread_rec *lock_rec(JNIEnv *env, jthread thread)
{
	thread_rec *rec = NULL;
	if (thread == NULL || is_current(env, thread)) {
		ensure_own_rec();
	}
	pthread_mutex_lock(&rec_lock);
	if ((*rtvm_jvmti)->GetThreadLocalStorage(rtvm_jvmti, thread, (void **) &rec) != JVMTI_ERROR_NONE) {
		rec = NULL;
	}
	return rec;
}

/*
 * Applies an RTSJ priority to the OS thread as a nice value: NORM_PRIORITY is nice 0 and each step
 * up is one nice step down (38 gives -18, the system threads' SERVER_BASE_PRIORITY + 1 gives -20),
 * clamped to -20..19. Runs under rec_lock.
 */
static void apply_priority(thread_rec *rec, int priority)
{
	static int warned;
	int nice = norm_priority - priority;
	nice = nice < -20 ? -20 : nice > 19 ? 19 : nice;
	rec->priority = priority;
	if (setpriority(PRIO_PROCESS, (id_t) rec->tid, nice) != 0 && (errno == EACCES || errno == EPERM)
			&& !warned) {
		warned = 1;
		fprintf(stderr, "librtvm: no permission to raise thread priorities (nice %d); higher "
				"RTSJ priorities are kept but not applied to the OS threads\n", nice);
	}
}

static void set_priority(JNIEnv *env, jthread thread, int priority)
{
	thread_rec *rec = lock_rec(env, thread);
	if (rec != NULL) {
		apply_priority(rec, priority);
	}
	pthread_mutex_unlock(&rec_lock);
}

/* The priority a starting RealtimeThread takes: PriorityScheduler.getThreadPriority's rule. */
static int initial_priority(JNIEnv *env, jthread thread)
{
	int priority = norm_priority;
	jobject sp = (*env)->GetObjectField(env, thread, ids.schedulingParms);
	if (sp != NULL && load_class(env, &pp_class, "javax.realtime.PriorityParameters") != NULL
			&& (*env)->IsInstanceOf(env, sp, pp_class)) {
		if (pp_priority == NULL) {
			pp_priority = (*env)->GetFieldID(env, pp_class, "priority", "I");
		}
		if (pp_priority != NULL) {
			priority = (*env)->GetIntField(env, sp, pp_priority);
		}
	}
	(*env)->DeleteLocalRef(env, sp);
	return priority;
}

/* Binds OS thread tid to the CPUs of mask (low 64); the previous mask, or -errno. */
static jlong bind_tid(pid_t tid, jlong mask)
{
	cpu_set_t old, set;
	uint64_t previous = 0;
	if (sched_getaffinity(tid, sizeof old, &old) != 0) {
		return -errno;
	}
	CPU_ZERO(&set);
	for (int cpu = 0; cpu < 64; cpu++) {
		if ((uint64_t) mask >> cpu & 1) {
			CPU_SET(cpu, &set);
		}
		if (CPU_ISSET(cpu, &old)) {
			previous |= 1ULL << cpu;
		}
	}
	if (sched_setaffinity(tid, sizeof set, &set) != 0) {
		return -errno;
	}
	return (jlong) previous;
}

/*
 * Daemon keeping. HotSpot hangs at exit if java.lang.Thread.daemon of a live thread is written, so
 * a thread marked non-daemon keeps the JVM alive through a keeper pthread that is attached as a
 * non-daemon thread while any mark stands. Thread.isDaemon() keeps its own answer.
 */
static pthread_mutex_t keep_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t keep_cond = PTHREAD_COND_INITIALIZER;
static int keep_count;		/* live threads marked non-daemon */
static int keeper_started;
static int keeper_attached;	/* 1 attached, -1 attach failed, 0 detached */

static void *keeper_main(void *unused)
{
	pthread_mutex_lock(&keep_lock);
	for (;;) {
		while (keep_count == 0) {
			pthread_cond_wait(&keep_cond, &keep_lock);
		}
		pthread_mutex_unlock(&keep_lock);
		JNIEnv *env;
		JavaVMAttachArgs args = { JNI_VERSION_1_8, "RTDaemonKeeper", NULL };
		jint rc = (*rtvm_vm)->AttachCurrentThread(rtvm_vm, (void **) &env, &args);
		pthread_mutex_lock(&keep_lock);
		keeper_attached = rc == JNI_OK ? 1 : -1;
		pthread_cond_broadcast(&keep_cond);
		while (keep_count > 0) {
			pthread_cond_wait(&keep_cond, &keep_lock);
		}
		keeper_attached = 0;
		pthread_mutex_unlock(&keep_lock);
		if (rc == JNI_OK) {
			(*rtvm_vm)->DetachCurrentThread(rtvm_vm);
		}
		pthread_mutex_lock(&keep_lock);
	}
	return NULL;
}

/* Counts one more mark; starts the keeper on the first. Called under rec_lock, never waits. */
static void keep_add(void)
{
	pthread_mutex_lock(&keep_lock);
	if (keep_count++ == 0) {
		pthread_t keeper;
		if (!keeper_started) {
			if (pthread_create(&keeper, NULL, keeper_main, NULL) == 0) {
				pthread_detach(keeper);
				keeper_started = 1;
			} else {
				keeper_attached = -1;
				fprintf(stderr, "librtvm: cannot start the daemon keeper thread\n");
			}
		}
		pthread_cond_broadcast(&keep_cond);
	}
	pthread_mutex_unlock(&keep_lock);
}

/* Returns once the keeper holds the JVM (or cannot, or no mark is left). */
static void keep_wait(void)
{
	pthread_mutex_lock(&keep_lock);
	while (keeper_attached == 0 && keep_count > 0) {
		pthread_cond_wait(&keep_cond, &keep_lock);
	}
	pthread_mutex_unlock(&keep_lock);
}

static void keep_remove(void)
{
	pthread_mutex_lock(&keep_lock);
	if (--keep_count == 0) {
		pthread_cond_broadcast(&keep_cond);
	}
	pthread_mutex_unlock(&keep_lock);
}

/*
 * Asynchronous interruption. An AIE posted to another thread is thrown with JVMTI StopThread only
 * where the realtime JVM threw it: in the logic of an Interruptible (the innermost frame of
 * doInterruptibleRunLogic has a run(AsynchronouslyInterruptedException) frame just above it), while
 * every frame from the top of the stack down to that run declares
 * AsynchronouslyInterruptedException and is neither synchronized nor a static initializer, no
 * monitor entered in those frames is held, the thread is not blocked entering one, and the top
 * frame is not at an instruction the VM may be resolving. A thread blocked in sleep, wait or join
 * anywhere in the logic is woken at once with the AIE, whatever frames lie between that call and
 * run. Elsewhere inside a doInterruptible (running synchronized code, a static initializer, a
 * method that does not declare the AIE such as JDK code, before run starts, in interruptAction) the
 * post stays pending, and a delivery thread retries it every millisecond. So does a post to the
 * calling thread inside a doInterruptible, which the delivery thread throws once the caller has
 * left interrupt() or enable(). A post lasts after it is thrown, so an outer AIE that cut an inner
 * doInterruptible is thrown again once control is back in the outer logic. It is withdrawn by
 * clearAieFromVmThread, replaced by a later post, and dropped once the thread is outside every
 * doInterruptible or has ended.
 */
#define RUN_LOGIC_SIG "(Ljavax/realtime/AsynchronouslyInterruptedException;Ljavax/realtime/Interruptible;)Ljava/lang/Throwable;"
#define RUN_SIG "(Ljavax/realtime/AsynchronouslyInterruptedException;)V"
#define DO_INTERRUPTIBLE_SIG "(Ljavax/realtime/Interruptible;)Z"
#define AIE_RETRY_NANOS 1000000
#define AIE_METHOD_BUCKETS 1024

enum { AIE_OUTSIDE, AIE_WAITING, AIE_IN_RUN };

/* What a method's frame is to an AIE; learned once per method (aie_learn). */
enum { FRAME_UNKNOWN, FRAME_DEFERS, FRAME_INTERRUPTIBLE, FRAME_BLOCKING };

typedef struct aie_post {
	jobject thread, aie;	/* global refs */
	struct aie_post *next;
} aie_post;

typedef struct aie_method {
	jmethodID method;
	int kind;
	struct aie_method *next, *next_unknown;
} aie_method;

static pthread_mutex_t aie_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t aie_cond = PTHREAD_COND_INITIALIZER;
static aie_post *aie_posts;	/* pending posts, under aie_lock */
static aie_method *aie_methods[AIE_METHOD_BUCKETS];	/* under aie_lock, as is aie_unknown */
static aie_method *aie_unknown;	/* the methods met whose kind is not learned yet */
static int aie_retrier_started;
static jclass aie_class;	/* AsynchronouslyInterruptedException */
static jmethodID run_logic;	/* AsynchronouslyInterruptedException.doInterruptibleRunLogic */

static int method_is(jmethodID method, const char *name, const char *sig)
{
	char *n = NULL, *s = NULL;
	int is = (*rtvm_jvmti)->GetMethodName(rtvm_jvmti, method, &n, &s, NULL) == JVMTI_ERROR_NONE
			&& strcmp(n, name) == 0 && strcmp(s, sig) == 0;
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) n);
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) s);
	return is;
}

/* The kind of method if known; else FRAME_UNKNOWN, and the method is queued for aie_learn. */
static int aie_kind(jmethodID method)
{
	aie_method **bucket = &aie_methods[(uintptr_t) method / sizeof(void *) % AIE_METHOD_BUCKETS];
	for (aie_method *m = *bucket; m != NULL; m = m->next) {
		if (m->method == method) {
			return m->kind;
		}
	}
	aie_method *m = calloc(1, sizeof *m);
	if (m != NULL) {
		m->method = method;
		m->next = *bucket;
		*bucket = m;
		m->next_unknown = aie_unknown;
		aie_unknown = m;
	}
	return FRAME_UNKNOWN;
}

/*
 * Thread.sleep and join and Object.wait block; a method that declares
 * AsynchronouslyInterruptedException (Executable.getExceptionTypes of its reflected form) and is
 * neither synchronized nor a static initializer is interruptible; anything else defers.
 */
static int method_kind(JNIEnv *env, jmethodID method, jmethodID exception_types)
{
	char *name = NULL;
	jint mods = 0;
	jclass holder = NULL;
	int kind = FRAME_DEFERS;
	int known = (*rtvm_jvmti)->GetMethodName(rtvm_jvmti, method, &name, NULL, NULL) == JVMTI_ERROR_NONE
			&& (*rtvm_jvmti)->GetMethodModifiers(rtvm_jvmti, method, &mods) == JVMTI_ERROR_NONE
			&& (*rtvm_jvmti)->GetMethodDeclaringClass(rtvm_jvmti, method, &holder) == JVMTI_ERROR_NONE;
	if (known && (((*env)->IsSameObject(env, holder, thread_class) && (strcmp(name, "sleep") == 0
			|| strcmp(name, "join") == 0)) || ((*env)->IsSameObject(env, holder, object_class)
			&& strcmp(name, "wait") == 0))) {
		kind = FRAME_BLOCKING;
	} else if (known && !(mods & JVM_ACC_SYNCHRONIZED) && strcmp(name, "<clinit>") != 0) {
		jobject reflected = (*env)->ToReflectedMethod(env, holder, method, (mods & JVM_ACC_STATIC) != 0);
		jobjectArray types = reflected ? (*env)->CallObjectMethod(env, reflected, exception_types) : NULL;
		jsize count = types && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, types) : 0;
		for (jsize i = 0; i < count; i++) {
			jobject type = (*env)->GetObjectArrayElement(env, types, i);
			if ((*env)->IsSameObject(env, type, aie_class)) {
				kind = FRAME_INTERRUPTIBLE;
			}
			(*env)->DeleteLocalRef(env, type);
		}
		(*env)->ExceptionClear(env);
		(*env)->DeleteLocalRef(env, types);
		(*env)->DeleteLocalRef(env, reflected);
	}
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) name);
	(*env)->DeleteLocalRef(env, holder);
	return kind;
}

/*
 * Learns the kind of the methods met since the last call; true if there were any. Called with no
 * thread suspended, as reflection may load classes.
 */
static int aie_learn(JNIEnv *env)
{
	static jclass executable_class;
	static jmethodID exception_types;
	int any = aie_unknown != NULL;
	rtvm_mem_quiet(1);
	if (any && exception_types == NULL
			&& rtvm_class(env, &executable_class, "java/lang/reflect/Executable") != NULL) {
		exception_types = (*env)->GetMethodID(env, executable_class, "getExceptionTypes", "()[Ljava/lang/Class;");
	}
	(*env)->ExceptionClear(env);
	while (aie_unknown != NULL) {
		aie_method *m = aie_unknown;
		aie_unknown = m->next_unknown;
		m->kind = exception_types ? method_kind(env, m->method, exception_types) : FRAME_DEFERS;
	}
	rtvm_mem_quiet(0);
	return any;
}

/*
 * Whether the frame stands at an instruction that may have the VM resolve a constant or initialize
 * a class: an AIE thrown there surfaces in the JDK code or class loader that the VM calls (for
 * example as a BootstrapMethodError of a string concatenation being linked).
 */
static int aie_resolving(jvmtiFrameInfo *frame)
{
	jint count = 0;
	unsigned char *code = NULL;
	int op = (*rtvm_jvmti)->GetBytecodes(rtvm_jvmti, frame->method, &count, &code) == JVMTI_ERROR_NONE
			&& frame->location < count ? code[frame->location] : JVM_OPC_ldc;
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, code);
	return (op >= JVM_OPC_ldc && op <= JVM_OPC_ldc2_w) || (op >= JVM_OPC_getstatic && op <= JVM_OPC_new)
			|| op == JVM_OPC_anewarray || op == JVM_OPC_checkcast || op == JVM_OPC_instanceof
			|| op == JVM_OPC_multianewarray;
}

/*
 * Whether an AIE may be thrown now in the suspended thread, whose frames 0..run reach up from
 * the Interruptible's run; false too while a frame's kind is not learned yet.
 */
static int aie_interruptible(JNIEnv *env, jthread thread, jvmtiFrameInfo *frames, jint run)
{
	jint state = 0, count = 0;
	jvmtiMonitorStackDepthInfo *monitors = NULL;
	int ok = 1;
	if (aie_kind(frames[0].method) == FRAME_BLOCKING) {
		return 1;
	}
	for (jint i = 0; i <= run; i++) {
		ok &= aie_kind(frames[i].method) == FRAME_INTERRUPTIBLE;
	}
	if (ok && aie_resolving(&frames[0])) {
		return 0;
	}
	if (!ok || (*rtvm_jvmti)->GetThreadState(rtvm_jvmti, thread, &state) != JVMTI_ERROR_NONE
			|| (state & JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER)
			|| (*rtvm_jvmti)->GetOwnedMonitorStackDepthInfo(rtvm_jvmti, thread, &count, &monitors)
			!= JVMTI_ERROR_NONE) {
		return 0;
	}
	for (jint i = 0; i < count; i++) {
		ok &= monitors[i].stack_depth > run;
		(*env)->DeleteLocalRef(env, monitors[i].monitor);
	}
	(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) monitors);
	return ok;
}

/* Where the (suspended or calling) thread stands with respect to the innermost doInterruptible. */
static int aie_where(JNIEnv *env, jthread thread)
{
	jint depth = 0, n = 0;
	int where = AIE_OUTSIDE;
	if ((*rtvm_jvmti)->GetFrameCount(rtvm_jvmti, thread, &depth) != JVMTI_ERROR_NONE || depth == 0) {
		return AIE_OUTSIDE;
	}
	jvmtiFrameInfo *frames = malloc(depth * sizeof *frames);
	if (frames == NULL
			|| (*rtvm_jvmti)->GetStackTrace(rtvm_jvmti, thread, 0, depth, frames, &n) != JVMTI_ERROR_NONE) {
		n = 0;
	}
	for (jint i = 0; i < n; i++) {
		if (frames[i].method == run_logic) {
			where = i > 0 && method_is(frames[i - 1].method, "run", RUN_SIG)
					&& aie_interruptible(env, thread, frames, i - 1) ? AIE_IN_RUN : AIE_WAITING;
			break;
		}
		if (method_is(frames[i].method, "doInterruptible", DO_INTERRUPTIBLE_SIG)) {
			where = AIE_WAITING;
			break;
		}
	}
	free(frames);
	return where;
}

/*
 * Throws aie in thread if it stands where an AIE may be thrown; true if the post stays (the thread
 * is inside a doInterruptible). Methods met for the first time are learned and the thread looked
 * at again, so a first post to a sleeping thread still wakes it with the AIE.
 */
static int aie_try(JNIEnv *env, jthread thread, jobject aie)
{
	int where;
	do {
		jvmtiError err = (*rtvm_jvmti)->SuspendThread(rtvm_jvmti, thread);
		if (err != JVMTI_ERROR_NONE && err != JVMTI_ERROR_THREAD_SUSPENDED) {
			return 0;
		}
		where = aie_where(env, thread);
		if (where == AIE_IN_RUN) {
			(*rtvm_jvmti)->StopThread(rtvm_jvmti, thread, aie);
		}
		if (err == JVMTI_ERROR_NONE) {
			(*rtvm_jvmti)->ResumeThread(rtvm_jvmti, thread);
		}
	} while (where == AIE_WAITING && aie_learn(env));
	return where != AIE_OUTSIDE;
}

/* Removes the pending post of thread, if any. Runs under aie_lock. */
static void aie_unlink(JNIEnv *env, jthread thread)
{
	for (aie_post **p = &aie_posts; *p != NULL; p = &(*p)->next) {
		aie_post *post = *p;
		if ((*env)->IsSameObject(env, post->thread, thread)) {
			*p = post->next;
			(*env)->DeleteGlobalRef(env, post->thread);
			(*env)->DeleteGlobalRef(env, post->aie);
			free(post);
			return;
		}
	}
}

static void aie_forget(JNIEnv *env, jthread thread)
{
	pthread_mutex_lock(&aie_lock);
	aie_unlink(env, thread);
	pthread_mutex_unlock(&aie_lock);
}

/* The delivery thread: retries the pending posts while there are any. */
static void JNICALL aie_retry_main(jvmtiEnv *jvmti, JNIEnv *env, void *arg)
{
	struct timespec interval = { 0, AIE_RETRY_NANOS };
	pthread_mutex_lock(&aie_lock);
	for (;;) {
		while (aie_posts == NULL) {
			pthread_cond_wait(&aie_cond, &aie_lock);
		}
		pthread_mutex_unlock(&aie_lock);
		nanosleep(&interval, NULL);
		pthread_mutex_lock(&aie_lock);
		for (aie_post **p = &aie_posts; *p != NULL;) {
			aie_post *post = *p;
			if (aie_try(env, post->thread, post->aie)) {
				p = &post->next;
			} else {
				*p = post->next;
				(*env)->DeleteGlobalRef(env, post->thread);
				(*env)->DeleteGlobalRef(env, post->aie);
				free(post);
			}
		}
	}
}

/* Started by the first post; its thread object is the stand-in's own, allocated in no area. */
static void start_aie_retrier(JNIEnv *env)
{
	rtvm_mem_quiet(1);
	jclass tc = rtvm_class(env, &thread_class, "java/lang/Thread");
	jmethodID init = tc ? (*env)->GetMethodID(env, tc, "<init>", "(Ljava/lang/String;)V") : NULL;
	jstring name = init ? (*env)->NewStringUTF(env, "RTAieDelivery") : NULL;
	jobject thread = name ? (*env)->NewObject(env, tc, init, name) : NULL;
	rtvm_mem_quiet(0);
	if (thread == NULL || (*rtvm_jvmti)->RunAgentThread(rtvm_jvmti, thread, aie_retry_main, NULL,
			JVMTI_THREAD_NORM_PRIORITY) != JVMTI_ERROR_NONE) {
		fprintf(stderr, "librtvm: cannot start the AIE delivery thread; pending AIEs are not retried\n");
	}
}

/*
 * Thread entry: runImpl() then threadCleanup() on the new thread, then, for a thread created in a
 * scope, ScopedMemory.resetThreadObjectAreaIfLast(), for which scope finalization waits. The
 * first throwable stays pending, so HotSpot skips run() and reports it as uncaught; later ones are
 * printed. Thread.stillborn makes HotSpot skip its own call of run() otherwise.
 */
static void report(JNIEnv *env, jthrowable *escaped)
{
	if (!(*env)->ExceptionCheck(env)) {
		return;
	}
	if (*escaped == NULL) {
		*escaped = (*env)->ExceptionOccurred(env);
		(*env)->ExceptionClear(env);
	} else {
		(*env)->ExceptionDescribe(env);
	}
}

static void run_thread(JNIEnv *env, jthread thread)
{
	jthrowable escaped = NULL;
	jvmtiThreadInfo info;
	/* HotSpot names the OS thread (15 bytes) only just before the run() that this hook replaces. */
	if ((*rtvm_jvmti)->GetThreadInfo(rtvm_jvmti, thread, &info) == JVMTI_ERROR_NONE) {
		char name[16];
		snprintf(name, sizeof name, "%s", info.name);
		pthread_setname_np(pthread_self(), name);
		(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) info.name);
		(*env)->DeleteLocalRef(env, info.thread_group);
		(*env)->DeleteLocalRef(env, info.context_class_loader);
	}
	(*env)->CallVoidMethod(env, thread, ids.runImpl);
	report(env, &escaped);
	(*env)->CallVoidMethod(env, thread, ids.threadCleanup);
	report(env, &escaped);
	if ((*env)->GetBooleanField(env, thread, ids.fromScope)) {
		if (load_class(env, &scoped_class, "javax.realtime.ScopedMemory") != NULL && reset_thread_area == NULL) {
			reset_thread_area = (*env)->GetStaticMethodID(env, scoped_class, "resetThreadObjectAreaIfLast", "()V");
		}
		if (reset_thread_area != NULL) {
			(*env)->CallStaticVoidMethod(env, scoped_class, reset_thread_area);
		}
		report(env, &escaped);
	}
	(*env)->SetBooleanField(env, thread, ids.stillborn, JNI_TRUE);
	if (escaped != NULL) {
		(*env)->Throw(env, escaped);
	}
}

void JNICALL rtvm_thread_start(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
	thread_rec *rec = new_rec();
	if (rec != NULL) {
		pthread_mutex_lock(&rec_lock);
		(*jvmti)->SetThreadLocalStorage(jvmti, NULL, rec);
		pthread_mutex_unlock(&rec_lock);
		jlong mask = __atomic_load_n(&bind_mask, __ATOMIC_SEQ_CST);
		if (mask != 0) {
			bind_tid(rec->tid, mask);
		}
	}
	jclass rt = __atomic_load_n(&ids.rt, __ATOMIC_ACQUIRE);
	if (rt == NULL || !(*env)->IsInstanceOf(env, thread, rt)) {
		return;
	}
	/* The record is published first, so a priority change made meanwhile is read below. */
	if (sched_constants(env)) {
		set_priority(env, thread, initial_priority(env, thread));
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
	if (ids.stillborn != NULL) {
		run_thread(env, thread);
	}
}

void JNICALL rtvm_thread_end(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
	thread_rec *rec = NULL;
	pthread_mutex_lock(&rec_lock);
	(*jvmti)->GetThreadLocalStorage(jvmti, NULL, (void **) &rec);
	(*jvmti)->SetThreadLocalStorage(jvmti, NULL, NULL);
	pthread_mutex_unlock(&rec_lock);
	aie_forget(env, thread);
	if (rec != NULL) {
		if (rec->keeping) {
			keep_remove();
		}
		free(rec);
	}
}

/* javax.realtime.RealtimeThread */

/* A fresh private lock object per thread; also where the thread hook's IDs are looked up. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getThreadLock(JNIEnv *env, jobject self)
{
	if (!cache_ids(env) || rtvm_class(env, &object_class, "java/lang/Object") == NULL) {
		return NULL;
	}
	static jmethodID init;
	if (init == NULL && (init = (*env)->GetMethodID(env, object_class, "<init>", "()V")) == NULL) {
		return NULL;
	}
	return (*env)->NewObject(env, object_class, init);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_updateThreadPriority(JNIEnv *env, jobject self,
		jobject scheduling, jint priority)
{
	if (sched_constants(env)) {
		set_priority(env, self, priority);
	}
}

/*
 * false marks this live thread non-daemon: the JVM does not exit while it runs (or until true
 * unmarks it). The mark ends with the thread. A thread that is not alive has nothing to keep.
 */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_setDaemonRealtime(JNIEnv *env, jobject self,
		jboolean daemonrt)
{
	int added = 0;
	thread_rec *rec = lock_rec(env, self);
	if (rec != NULL && rec->keeping == (daemonrt ? 1 : 0)) {
		rec->keeping = !daemonrt;
		if (rec->keeping) {
			keep_add();
			added = 1;
		} else {
			keep_remove();
		}
	}
	pthread_mutex_unlock(&rec_lock);
	if (added) {
		keep_wait();
	}
}

/*
 * The stand-in's per-thread references to Java objects: the calling thread's pending AIE post.
 * Dropped before a scope they may point into is reset.
 */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_clearScopedObjects(JNIEnv *env, jclass cls)
{
	jthread current = NULL;
	(*rtvm_jvmti)->GetCurrentThread(rtvm_jvmti, &current);
	aie_forget(env, current);
	(*env)->DeleteLocalRef(env, current);
}

/*
 * Before the scope that holds the calling thread's object is reset (ScopedMemory.resetThreadObjectAreaIfLast):
 * the thread's references into it are dropped and its allocation context is set to immortal.
 */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_clearVMThreadInfo(JNIEnv *env, jclass cls)
{
	Java_javax_realtime_RealtimeThread_clearScopedObjects(env, cls);
	rtvm_mem_activate(env, rtvm_mem_immortal());
}

/* Parks the calling thread until _J9_resume, an interrupt, or spuriously, as LockSupport.park. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread__1J9_1suspend(JNIEnv *env, jclass cls)
{
	static jmethodID park;
	jclass ls = rtvm_class(env, &lock_support_class, "java/util/concurrent/locks/LockSupport");
	if (ls != NULL && (park != NULL || (park = (*env)->GetStaticMethodID(env, ls, "park", "()V")) != NULL)) {
		(*env)->CallStaticVoidMethod(env, ls, park);
	}
}

/* Gives thread its permit; true if the thread was alive to use it. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread__1J9_1resume(JNIEnv *env, jclass cls, jobject thread)
{
	static jmethodID unpark, isAlive;
	jclass ls = rtvm_class(env, &lock_support_class, "java/util/concurrent/locks/LockSupport");
	jclass tc = rtvm_class(env, &thread_class, "java/lang/Thread");
	if (ls == NULL || tc == NULL || thread == NULL) {
		return JNI_FALSE;
	}
	if (unpark == NULL && (unpark = (*env)->GetStaticMethodID(env, ls, "unpark", "(Ljava/lang/Thread;)V")) == NULL) {
		return JNI_FALSE;
	}
	if (isAlive == NULL && (isAlive = (*env)->GetMethodID(env, tc, "isAlive", "()Z")) == NULL) {
		return JNI_FALSE;
	}
	jboolean alive = (*env)->CallBooleanMethod(env, thread, isAlive);
	if (!(*env)->ExceptionCheck(env)) {
		(*env)->CallStaticVoidMethod(env, ls, unpark, thread);
	}
	return alive;
}

/* The thread's id (Thread.tid): never 0 and never reused while the JVM runs. */
JNIEXPORT jlong JNICALL Java_javax_realtime_RealtimeThread_uniqueValueForRunningThread(JNIEnv *env, jclass cls,
		jobject thread)
{
	if (thread == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", "thread");
		return 0;
	}
	return cache_ids(env) ? (*env)->GetLongField(env, thread, ids.tid) : 0;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_runningThreadForUniqueValue(JNIEnv *env, jclass cls,
		jlong unique)
{
	jint count;
	jobject found = NULL;
	if (!cache_ids(env)) {
		return NULL;
	}
	jthread *threads = live_threads(env, &count);
	for (jint i = 0; i < count && found == NULL; i++) {
		if ((*env)->IsInstanceOf(env, threads[i], ids.rt)
				&& (*env)->GetLongField(env, threads[i], ids.tid) == unique) {
			found = (*env)->NewLocalRef(env, threads[i]);
		}
	}
	free_threads(env, threads, count);
	return found;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_putAsyncHandlerClassToThread(JNIEnv *env, jclass cls,
		jclass handlerClass)
{
	jclass old = handler_class;
	handler_class = handlerClass ? (jclass) (*env)->NewGlobalRef(env, handlerClass) : NULL;
	if (old != NULL) {
		(*env)->DeleteGlobalRef(env, old);
	}
}

/* com.ibm.realtime.RealtimeThread: starts rt as Thread.start() does, skipping any override. */
JNIEXPORT jint JNICALL Java_com_ibm_realtime_RealtimeThread_startRealtimeThreadImpl(JNIEnv *env, jclass cls,
		jobject rt, jint depth, jboolean immortal, jboolean preemptable, jobject memoryToUse)
{
	static jmethodID start;
	jclass tc = rtvm_class(env, &thread_class, "java/lang/Thread");
	if (rt == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", "rt");
		return -1;
	}
	if (tc == NULL || (start == NULL && (start = (*env)->GetMethodID(env, tc, "start", "()V")) == NULL)) {
		return -1;
	}
	(*env)->CallNonvirtualVoidMethod(env, rt, tc, start);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Priorities */

/*
 * Timer threads and the signal-handler scheduler run at SERVER_BASE_PRIORITY + 1, the lowest
 * priority above the server threads (39): getRestorePriority caps a thread above 39 that touches
 * the heap, and only these system threads (built with allowNonUserPriorities) are above it.
 */
JNIEXPORT jint JNICALL Java_javax_realtime_J9TimerThread_getTimerThreadPriority(JNIEnv *env, jclass cls,
		jboolean nonHeap)
{
	return sched_constants(env) ? server_base_priority + 1 : 0;
}

JNIEXPORT jint JNICALL Java_javax_realtime_J9HandlerScheduler_getPOSIXSignalHandlerPriority(JNIEnv *env, jclass cls,
		jboolean immortal)
{
	return sched_constants(env) ? server_base_priority + 1 : 0;
}

/* Every live RealtimeThread that uses this PriorityParameters takes the priority. */
JNIEXPORT void JNICALL Java_javax_realtime_PriorityParameters_updateThreadPriorities(JNIEnv *env, jobject self,
		jint priority)
{
	jint count;
	if (!__atomic_load_n(&ids.rt, __ATOMIC_ACQUIRE) || !sched_constants(env)) {
		return;
	}
	jthread *threads = live_threads(env, &count);
	for (jint i = 0; i < count; i++) {
		if ((*env)->IsInstanceOf(env, threads[i], ids.rt)) {
			jobject sp = (*env)->GetObjectField(env, threads[i], ids.schedulingParms);
			if ((*env)->IsSameObject(env, sp, self)) {
				set_priority(env, threads[i], priority);
			}
			(*env)->DeleteLocalRef(env, sp);
		}
	}
	free_threads(env, threads, count);
}

/*
 * Called when this object is shared: null, so the change is made to the object and every live
 * thread that holds it takes the new priority (updateThreadPriorities), the caller included.
 */
JNIEXPORT jobject JNICALL Java_javax_realtime_PriorityParameters_setPriorityForSingleThread(JNIEnv *env,
		jobject self, jobject type)
{
	return NULL;
}

/* javax.realtime.AsynchronouslyInterruptedException */

JNIEXPORT void JNICALL Java_javax_realtime_AsynchronouslyInterruptedException_postAieOnVmThread(JNIEnv *env,
		jclass cls, jobject rtThread, jobject aie)
{
	int start = 0;
	if (rtThread == NULL) {
		return;
	}
	if (run_logic == NULL && (run_logic = (*env)->GetStaticMethodID(env, cls, "doInterruptibleRunLogic",
			RUN_LOGIC_SIG)) == NULL) {
		return;
	}
	if (aie_class == NULL) {
		aie_class = (jclass) (*env)->NewGlobalRef(env, cls);
	}
	jboolean self = is_current(env, rtThread);
	pthread_mutex_lock(&aie_lock);
	aie_unlink(env, rtThread);
	if (aie != NULL && (self ? aie_where(env, rtThread) != AIE_OUTSIDE : aie_try(env, rtThread, aie))) {
		aie_post *post = malloc(sizeof *post);
		if (post != NULL) {
			post->thread = (*env)->NewGlobalRef(env, rtThread);
			post->aie = (*env)->NewGlobalRef(env, aie);
			post->next = aie_posts;
			aie_posts = post;
			start = !aie_retrier_started;
			aie_retrier_started = 1;
			pthread_cond_signal(&aie_cond);
		}
	}
	pthread_mutex_unlock(&aie_lock);
	if (start) {
		start_aie_retrier(env);
	}
}

/*
 * Withdraws the pending post. The interrupt that RealtimeThread.interrupt() made with the AIE goes
 * with it: cleared on the calling thread, or a later sleep or wait ends at once with a plain
 * InterruptedException.
 */
JNIEXPORT void JNICALL Java_javax_realtime_AsynchronouslyInterruptedException_clearAieFromVmThread(JNIEnv *env,
		jclass cls, jobject rtThread)
{
	static jmethodID interrupted;
	if (rtThread != NULL) {
		aie_forget(env, rtThread);
		if (is_current(env, rtThread) && rtvm_class(env, &thread_class, "java/lang/Thread") != NULL
				&& (interrupted != NULL || (interrupted = (*env)->GetStaticMethodID(env, thread_class,
				"interrupted", "()Z")) != NULL)) {
			(*env)->CallStaticBooleanMethod(env, thread_class, interrupted);
		}
	}
}

JNIEXPORT void JNICALL Java_javax_realtime_AsynchronouslyInterruptedException_throwException(JNIEnv *env,
		jclass cls, jthrowable throwable)
{
	if (throwable != NULL) {
		(*env)->Throw(env, throwable);
	}
}

/* com.ibm.realtime.Util: CPU binding (low 64 CPUs); results are the previous mask or -errno. */

JNIEXPORT jlong JNICALL Java_com_ibm_realtime_Util_bindJavaThread(JNIEnv *env, jclass cls, jobject toBind, jlong mask)
{
	if (mask == 0) {
		rtvm_throw(env, "java/lang/IllegalArgumentException", "empty CPU mask");
		return -EINVAL;
	}
	thread_rec *rec = lock_rec(env, toBind);
	jlong previous = rec != NULL ? bind_tid(rec->tid, mask) : -ESRCH;
	pthread_mutex_unlock(&rec_lock);
	return previous;
}

/* Binds every live thread with a record and every thread started later; the caller's previous mask. */
JNIEXPORT jlong JNICALL Java_com_ibm_realtime_Util_bindJavaThreads(JNIEnv *env, jclass cls, jlong mask)
{
	jint count;
	jlong previous = Java_com_ibm_realtime_Util_bindJavaThread(env, cls, NULL, mask);
	if (previous < 0) {
		return previous;
	}
	__atomic_store_n(&bind_mask, mask, __ATOMIC_SEQ_CST);
	jthread *threads = live_threads(env, &count);
	pthread_mutex_lock(&rec_lock);
	for (jint i = 0; i < count; i++) {
		thread_rec *rec = NULL;
		if ((*rtvm_jvmti)->GetThreadLocalStorage(rtvm_jvmti, threads[i], (void **) &rec) == JVMTI_ERROR_NONE
				&& rec != NULL) {
			bind_tid(rec->tid, mask);
		}
	}
	pthread_mutex_unlock(&rec_lock);
	free_threads(env, threads, count);
	return previous;
}

/* Locks */

JNIEXPORT jboolean JNICALL Java_javax_realtime_MonitorControl_isObjectLockedByCurrentThread(JNIEnv *env, jclass cls,
		jobject target)
{
	static jmethodID holdsLock;
	jclass tc = rtvm_class(env, &thread_class, "java/lang/Thread");
	if (tc == NULL || (holdsLock == NULL
			&& (holdsLock = (*env)->GetStaticMethodID(env, tc, "holdsLock", "(Ljava/lang/Object;)Z")) == NULL)) {
		return JNI_FALSE;
	}
	return (*env)->CallStaticBooleanMethod(env, tc, holdsLock, target);
}

/* The monitors held at this moment by all live threads, JNI-entered ones included. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_getConcurrentLocksUsedImpl(JNIEnv *env, jclass cls)
{
	jint count, used = 0;
	jthread *threads = live_threads(env, &count);
	for (jint i = 0; i < count; i++) {
		jint owned = 0;
		jobject *monitors = NULL;
		if ((*rtvm_jvmti)->GetOwnedMonitorInfo(rtvm_jvmti, threads[i], &owned, &monitors) == JVMTI_ERROR_NONE) {
			(*env)->EnsureLocalCapacity(env, owned);
			used += owned;
			for (jint j = 0; j < owned; j++) {
				(*env)->DeleteLocalRef(env, monitors[j]);
			}
			(*rtvm_jvmti)->Deallocate(rtvm_jvmti, (unsigned char *) monitors);
		}
	}
	free_threads(env, threads, count);
	return used;
}

/* Recorded and accepted (0); HotSpot cannot bound the number of monitors in use. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_setMaximumConcurrentLocksImpl(JNIEnv *env, jclass cls,
		jint numLocks, jboolean hard)
{
	__atomic_store_n(&max_locks, numLocks, __ATOMIC_SEQ_CST);
	__atomic_store_n(&max_locks_hard, hard, __ATOMIC_SEQ_CST);
	return 0;
}

/*
 * HotSpot never splits an array, so an arraylet is as large as the largest array: the length the
 * JDK itself treats as the largest allocatable (jdk.internal.util.ArraysSupport.SOFT_MAX_ARRAY_LENGTH),
 * which for a byte[] is its size in bytes.
 */
JNIEXPORT jint JNICALL Java_javax_realtime_SizeEstimator_getGCArrayletSize(JNIEnv *env, jclass cls)
{
	static jclass arrays;
	jclass c = rtvm_class(env, &arrays, "jdk/internal/util/ArraysSupport");
	jfieldID max = c ? (*env)->GetStaticFieldID(env, c, "SOFT_MAX_ARRAY_LENGTH", "I") : NULL;
	return max ? (*env)->GetStaticIntField(env, c, max) : 0;
}

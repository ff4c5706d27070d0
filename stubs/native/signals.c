/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17): the
 * natives of POSIXSignalHandler. The class's constants follow another platform's numbering and are
 * mapped here to Linux signals. While a constant has handlers, its Linux signal has a sigaction
 * handler that writes the signal number to a pipe; a dispatcher thread, attached to the JVM as a
 * daemon, reads the pipe and calls the class back with every constant installed for that signal,
 * as the realtime JVM did. Java serializes install and uninstall under POSIXSignalHandler's
 * nativeLock.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <string.h>
#include <unistd.h>
#include "rtvm.h"

/* Signals of the class's platform that Linux lacks: they map to 0 and are refused. */
#ifndef SIGEMT
#define SIGEMT 0
#endif
#ifndef SIGLOST
#define SIGLOST 0
#endif
#ifndef SIGCANCEL
#define SIGCANCEL 0
#endif
#ifndef SIGFREEZE
#define SIGFREEZE 0
#endif
#ifndef SIGTHAW
#define SIGTHAW 0
#endif
#ifndef SIGLWP
#define SIGLWP 0
#endif
#ifndef SIGWAITING
#define SIGWAITING 0
#endif

/* Each constant of POSIXSignalHandler with its Linux signal. */
static const struct { jint constant; int sig; } signals[] = {
	{1, SIGHUP}, {2, SIGINT}, {3, SIGQUIT}, {4, SIGILL}, {5, SIGTRAP}, {6, SIGABRT},
	{7, SIGEMT}, {8, SIGFPE}, {9, SIGKILL}, {10, SIGBUS}, {11, SIGSEGV}, {12, SIGSYS},
	{13, SIGPIPE}, {14, SIGALRM}, {15, SIGTERM}, {16, SIGURG}, {17, SIGSTOP}, {18, SIGTSTP},
	{19, SIGCONT}, {20, SIGCHLD}, {21, SIGTTIN}, {22, SIGTTOU}, {23, SIGIO}, {24, SIGXCPU},
	{25, SIGXFSZ}, {28, SIGWINCH}, {29, SIGPWR}, {30, SIGUSR1}, {31, SIGUSR2}, {32, SIGPROF},
	{34, SIGVTALRM}, {39, SIGWAITING}, {500, SIGCANCEL}, {501, SIGCLD}, {502, SIGFREEZE},
	{503, SIGIOT}, {504, SIGLOST}, {505, SIGPOLL}, {506, SIGTHAW}, {997, SIGLWP},
};
#define SIGNAL_COUNT ((int) (sizeof signals / sizeof signals[0]))

/*
 * Refused although Linux has them: KILL and STOP cannot be caught, and HotSpot uses the others
 * itself (SEGV, BUS, FPE, ILL for implicit exceptions and safepoints, USR2 to suspend and resume
 * threads, QUIT for thread dumps and the attach mechanism).
 */
static const int refused[] = { SIGKILL, SIGSTOP, SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGUSR2, SIGQUIT };

/* The constants J9HandlerScheduler._J9_wakeUp serves; heap handlers of the others are fired here. */
static const jint scheduled[] = { 3, 6, 15, 30, 31 };

static char installed[SIGNAL_COUNT];		/* read by the dispatcher, so accessed atomically */
static struct sigaction saved[NSIG];		/* the action each signal had before its first handler */
static int pipe_fds[2] = { -1, -1 };
static jclass handler_class;			/* POSIXSignalHandler */
static jmethodID schedule_handlers, schedule_other_handlers;

static int index_of(jint constant)
{
	for (int i = 0; i < SIGNAL_COUNT; i++) {
		if (signals[i].constant == constant) {
			return i;
		}
	}
	return -1;
}

/* Whether some constant that maps to sig is installed. */
static int sig_in_use(int sig)
{
	for (int i = 0; i < SIGNAL_COUNT; i++) {
		if (signals[i].sig == sig && __atomic_load_n(&installed[i], __ATOMIC_ACQUIRE)) {
			return 1;
		}
	}
	return 0;
}

static void on_signal(int sig)
{
	int saved_errno = errno;
	unsigned char b = (unsigned char) sig;
	ssize_t n = write(pipe_fds[1], &b, 1);	/* a full pipe drops the signal, as a pending one would */
	(void) n;
	errno = saved_errno;
}

static void call_back(JNIEnv *env, jint constant)
{
	(*env)->CallStaticVoidMethod(env, handler_class, schedule_handlers, constant);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
	for (size_t i = 0; i < sizeof scheduled / sizeof scheduled[0]; i++) {
		if (scheduled[i] == constant) {
			return;
		}
	}
	(*env)->CallStaticVoidMethod(env, handler_class, schedule_other_handlers, constant);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
	}
}

static void *dispatch(void *arg)
{
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_8, "RTSignalDispatcher", NULL };
	if ((*rtvm_vm)->AttachCurrentThreadAsDaemon(rtvm_vm, (void **) &env, &args) != JNI_OK) {
		return NULL;
	}
	for (;;) {
		unsigned char sig;
		ssize_t n = read(pipe_fds[0], &sig, 1);
		if (n < 0 && errno == EINTR) {
			continue;
		}
		if (n != 1) {
			break;
		}
		/* Every constant of that signal, as each has its own handler lists. */
		for (int i = 0; i < SIGNAL_COUNT; i++) {
			if (signals[i].sig == sig && __atomic_load_n(&installed[i], __ATOMIC_ACQUIRE)) {
				call_back(env, signals[i].constant);
			}
		}
	}
	(*rtvm_vm)->DetachCurrentThread(rtvm_vm);
	return NULL;
}

/* On first use: the pipe, the callback's class and methods, and the dispatcher thread. */
static int start_dispatcher(JNIEnv *env, jclass cls)
{
	if (handler_class != NULL) {
		return 1;
	}
	schedule_handlers = (*env)->GetStaticMethodID(env, cls, "_J9_scheduleHandlers", "(I)V");
	schedule_other_handlers = (*env)->GetStaticMethodID(env, cls, "_J9_scheduleOtherHandlers", "(I)V");
	if (schedule_handlers == NULL || schedule_other_handlers == NULL) {
		return 0;
	}
	if (pipe2(pipe_fds, O_CLOEXEC) != 0) {
		rtvm_throw(env, "java/lang/InternalError", strerror(errno));
		return 0;
	}
	fcntl(pipe_fds[1], F_SETFL, O_NONBLOCK);
	handler_class = (jclass) (*env)->NewGlobalRef(env, cls);
	pthread_t thread;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	int rc = pthread_create(&thread, &attr, dispatch, NULL);
	pthread_attr_destroy(&attr);
	if (rc != 0) {
		(*env)->DeleteGlobalRef(env, handler_class);
		handler_class = NULL;
		close(pipe_fds[0]);
		close(pipe_fds[1]);
		rtvm_throw(env, "java/lang/InternalError", strerror(rc));
		return 0;
	}
	return 1;
}

JNIEXPORT jboolean JNICALL Java_javax_realtime_POSIXSignalHandler_checkSignalImpl(JNIEnv *env, jclass cls,
		jint signal)
{
	int i = index_of(signal);
	if (i < 0 || signals[i].sig == 0) {
		return JNI_FALSE;
	}
	for (size_t r = 0; r < sizeof refused / sizeof refused[0]; r++) {
		if (refused[r] == signals[i].sig) {
			return JNI_FALSE;
		}
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_javax_realtime_POSIXSignalHandler_installHandlerImpl(JNIEnv *env, jclass cls,
		jint signal)
{
	int i = index_of(signal);
	if (i < 0 || signals[i].sig == 0 || installed[i] || !start_dispatcher(env, cls)) {
		return;
	}
	int sig = signals[i].sig;
	if (!sig_in_use(sig)) {
		struct sigaction action;
		memset(&action, 0, sizeof action);
		action.sa_handler = on_signal;
		action.sa_flags = SA_RESTART;
		sigemptyset(&action.sa_mask);
		if (sigaction(sig, &action, &saved[sig]) != 0) {
			rtvm_throw(env, "java/lang/InternalError", strerror(errno));
			return;
		}
	}
	__atomic_store_n(&installed[i], 1, __ATOMIC_RELEASE);
}

/* The signal's previous action comes back when no constant of that signal is left installed. */
JNIEXPORT void JNICALL Java_javax_realtime_POSIXSignalHandler_uninstallHandlerImpl(JNIEnv *env, jclass cls,
		jint signal)
{
	int i = index_of(signal);
	if (i < 0 || !installed[i]) {
		return;
	}
	__atomic_store_n(&installed[i], 0, __ATOMIC_RELEASE);
	if (!sig_in_use(signals[i].sig)) {
		sigaction(signals[i].sig, &saved[signals[i].sig], NULL);
	}
}

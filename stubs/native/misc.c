/*
 * Stand-in for the realtime JVM's side of the javax.realtime library on HotSpot (OpenJDK 17):
 * the natives of javax.realtime.J9RealtimeClock, read from the system's monotonic clock.
 */
#include <errno.h>
#include <string.h>
#include <time.h>
#include "rtvm.h"

#define NANOS_PER_SECOND 1000000000LL
#define NANOS_PER_MICRO 1000LL

/* Now on CLOCK_MONOTONIC in whole microseconds; J9RealtimeClock aligns it with wall time. */
JNIEXPORT jlong JNICALL Java_javax_realtime_J9RealtimeClock_getCurrentTimeMicros(JNIEnv *env, jclass cls)
{
	struct timespec now;
	if (clock_gettime(CLOCK_MONOTONIC, &now) != 0) {
		rtvm_throw(env, "java/lang/InternalError", strerror(errno));
		return 0;
	}
	return (jlong) now.tv_sec * 1000000 + now.tv_nsec / NANOS_PER_MICRO;
}

/*
 * How many distinct readings getCurrentTimeMicros can give per second: the clock's own
 * resolution from clock_getres, but never finer than the microsecond the readings are cut to.
 * A clock that ticks every nanosecond gives 1000000; one that ticks every 4 ms gives 250.
 */
JNIEXPORT jlong JNICALL Java_javax_realtime_J9RealtimeClock_getCyclesPerSecond(JNIEnv *env, jobject self)
{
	struct timespec res;
	if (clock_getres(CLOCK_MONOTONIC, &res) != 0) {
		rtvm_throw(env, "java/lang/InternalError", strerror(errno));
		return 0;
	}
	long long tick = (long long) res.tv_sec * NANOS_PER_SECOND + res.tv_nsec;
	if (tick < NANOS_PER_MICRO) {
		tick = NANOS_PER_MICRO;
	}
	return (jlong) (NANOS_PER_SECOND / tick);
}

/*
 * Stand-in natives for raw memory: loads and stores at absolute addresses
 * (com.ibm.realtime.MemoryAccess, javax.realtime.J9OSMemory), file mapping with mmap(2)
 * (com.ibm.realtime.MemoryMapper, which builds com.ibm.realtime.MappedFile objects), and the
 * malloc'd block behind com.ibm.realtime.OverlayPhysicalMemory.
 *
 * No address is checked here: the Java callers check bounds first, and a bad address crashes the
 * JVM as it did on the realtime JVM.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>
#include "rtvm.h"

/*
 * One loader and one storer per width. The atomic form is a sequentially consistent access when
 * the address is aligned to the width; an unaligned access cannot be atomic and is copied.
 */
#define RAW_ACCESS(U) \
static U load_##U(jlong address, int atomic) \
{ \
	U v; \
	if (atomic && address % sizeof v == 0) { \
		return __atomic_load_n((U *) (intptr_t) address, __ATOMIC_SEQ_CST); \
	} \
	memcpy(&v, (void *) (intptr_t) address, sizeof v); \
	return v; \
} \
static void store_##U(jlong address, U v, int atomic) \
{ \
	if (atomic && address % sizeof v == 0) { \
		__atomic_store_n((U *) (intptr_t) address, v, __ATOMIC_SEQ_CST); \
		return; \
	} \
	memcpy((void *) (intptr_t) address, &v, sizeof v); \
}

RAW_ACCESS(uint8_t)
RAW_ACCESS(uint16_t)
RAW_ACCESS(uint32_t)
RAW_ACCESS(uint64_t)

/* A Java value travels as the bit pattern of the unsigned type of its width. */
#define GETTER(cls, name, JT, U, atomic) \
JNIEXPORT JT JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jlong address) \
{ \
	U bits = load_##U(address, atomic); \
	JT v; \
	memcpy(&v, &bits, sizeof v); \
	return v; \
}
#define SETTER(cls, name, JT, U, atomic) \
JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jlong address, JT value) \
{ \
	U bits; \
	memcpy(&bits, &value, sizeof bits); \
	store_##U(address, bits, atomic); \
}

/* MemoryAccess: get/set<Type> and get/set<Type>Atomic. */
#define MEMORY_ACCESS(Type, JT, U) \
	GETTER(com_ibm_realtime_MemoryAccess, get##Type, JT, U, 0) \
	SETTER(com_ibm_realtime_MemoryAccess, set##Type, JT, U, 0) \
	GETTER(com_ibm_realtime_MemoryAccess, get##Type##Atomic, JT, U, 1) \
	SETTER(com_ibm_realtime_MemoryAccess, set##Type##Atomic, JT, U, 1)

MEMORY_ACCESS(Byte, jbyte, uint8_t)
MEMORY_ACCESS(Char, jchar, uint16_t)
MEMORY_ACCESS(Short, jshort, uint16_t)
MEMORY_ACCESS(Int, jint, uint32_t)
MEMORY_ACCESS(Long, jlong, uint64_t)
MEMORY_ACCESS(Float, jfloat, uint32_t)
MEMORY_ACCESS(Double, jdouble, uint64_t)

/* J9OSMemory: every accessor, getLong/getDouble included, takes the atomic path. */
#define OS_MEMORY(get, set, JT, U) \
	GETTER(javax_realtime_J9OSMemory, get, JT, U, 1) \
	SETTER(javax_realtime_J9OSMemory, set, JT, U, 1)

OS_MEMORY(getByteAtomic, setByteAtomic, jbyte, uint8_t)
OS_MEMORY(getShortAtomic, setShortAtomic, jshort, uint16_t)
OS_MEMORY(getIntAtomic, setIntAtomic, jint, uint32_t)
OS_MEMORY(getLong, setLong, jlong, uint64_t)
OS_MEMORY(getFloatAtomic, setFloatAtomic, jfloat, uint32_t)
OS_MEMORY(getDouble, setDouble, jdouble, uint64_t)

/* The package-private class MappedFile and its fields, as its accessors read them. */
struct mapped_file {
	jclass cls;
	jfieldID len, actualSize, actualBase, baseAddr, readOnly, fd;
};

static jclass mapped_file_class;

/* Fills in m; 0 with an exception pending. */
static int mapped_file_ids(JNIEnv *env, struct mapped_file *m)
{
	m->cls = rtvm_class(env, &mapped_file_class, "com/ibm/realtime/MappedFile");
	if (m->cls == NULL) {
		return 0;
	}
	m->len = (*env)->GetFieldID(env, m->cls, "len", "J");
	m->actualSize = (*env)->GetFieldID(env, m->cls, "actualSize", "J");
	m->actualBase = (*env)->GetFieldID(env, m->cls, "actualBase", "J");
	m->baseAddr = (*env)->GetFieldID(env, m->cls, "baseAddr", "J");
	m->readOnly = (*env)->GetFieldID(env, m->cls, "readOnly", "Z");
	m->fd = (*env)->GetFieldID(env, m->cls, "fd", "I");
	return !(*env)->ExceptionCheck(env);
}

/* Throws the named exception with "what: strerror(err)". */
static void throw_errno(JNIEnv *env, const char *className, const char *what, int err)
{
	char message[1024];
	snprintf(message, sizeof message, "%s: %s", what, strerror(err));
	rtvm_throw(env, className, message);
}

/*
 * Maps length bytes of the file from offset (length -1: to the end of the file). mmap takes a
 * page-aligned offset, so the mapping starts at the page holding offset and baseAddr points at
 * offset within it. The descriptor is closed once the mapping exists, so fd is -1.
 */
JNIEXPORT jobject JNICALL Java_com_ibm_realtime_MemoryMapper_jni_1mmap(JNIEnv *env, jclass cls,
	jstring file, jboolean readOnly, jlong offset, jlong length, jboolean isPrivate)
{
	struct mapped_file m;
	if (!mapped_file_ids(env, &m)) {
		return NULL;
	}
	if (file == NULL) {
		rtvm_throw(env, "java/lang/NullPointerException", NULL);
		return NULL;
	}
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	if (name == NULL) {
		return NULL;
	}
	/* A private mapping never writes the file, so reading it is enough. */
	int fd = open(name, readOnly || isPrivate ? O_RDONLY : O_RDWR);
	if (fd < 0) {
		throw_errno(env, "java/io/FileNotFoundException", name, errno);
		(*env)->ReleaseStringUTFChars(env, file, name);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, file, name);
	if (length == -1) {
		struct stat st;
		if (fstat(fd, &st) != 0) {
			throw_errno(env, "java/io/IOException", "fstat", errno);
			close(fd);
			return NULL;
		}
		length = st.st_size - offset;
	}
	if (offset < 0 || length <= 0) {
		close(fd);
		rtvm_throw(env, "java/lang/IllegalArgumentException", "offset or length");
		return NULL;
	}
	jlong delta = offset % sysconf(_SC_PAGESIZE);
	jlong actualSize = length + delta;
	void *p = mmap(NULL, (size_t) actualSize, PROT_READ | (readOnly ? 0 : PROT_WRITE),
		isPrivate ? MAP_PRIVATE : MAP_SHARED, fd, (off_t) (offset - delta));
	int err = errno;
	close(fd);
	if (p == MAP_FAILED) {
		throw_errno(env, "java/io/IOException", "mmap", err);
		return NULL;
	}
	jmethodID init = (*env)->GetMethodID(env, m.cls, "<init>", "()V");
	jobject mapped = init == NULL ? NULL : (*env)->NewObject(env, m.cls, init);
	if (mapped == NULL) {
		munmap(p, (size_t) actualSize);
		return NULL;
	}
	(*env)->SetLongField(env, mapped, m.len, length);
	(*env)->SetLongField(env, mapped, m.actualSize, actualSize);
	(*env)->SetLongField(env, mapped, m.actualBase, (jlong) (intptr_t) p);
	(*env)->SetLongField(env, mapped, m.baseAddr, (jlong) (intptr_t) p + delta);
	(*env)->SetBooleanField(env, mapped, m.readOnly, readOnly);
	(*env)->SetIntField(env, mapped, m.fd, -1);
	return mapped;
}

/* The start of memory's mapping, or 0 with IllegalArgumentException pending. */
static jlong mapped_base(JNIEnv *env, jobject memory, struct mapped_file *m)
{
	if (!mapped_file_ids(env, m)) {
		return 0;
	}
	jlong base = 0;
	if (memory != NULL && (*env)->IsInstanceOf(env, memory, m->cls)) {
		base = (*env)->GetLongField(env, memory, m->actualBase);
	}
	if (base == 0) {
		rtvm_throw(env, "java/lang/IllegalArgumentException", "not a mapped file");
	}
	return base;
}

/* Unmaps and leaves an empty mapping: length 0, so every accessor throws. */
JNIEXPORT void JNICALL Java_com_ibm_realtime_MemoryMapper_jni_1munmap(JNIEnv *env, jclass cls,
	jobject memory)
{
	struct mapped_file m;
	jlong base = mapped_base(env, memory, &m);
	if (base == 0) {
		return;
	}
	jlong size = (*env)->GetLongField(env, memory, m.actualSize);
	if (munmap((void *) (intptr_t) base, (size_t) size) != 0) {
		throw_errno(env, "java/lang/IllegalArgumentException", "munmap", errno);
		return;
	}
	(*env)->SetLongField(env, memory, m.len, 0);
	(*env)->SetLongField(env, memory, m.actualSize, 0);
	(*env)->SetLongField(env, memory, m.actualBase, 0);
	(*env)->SetLongField(env, memory, m.baseAddr, 0);
}

/* Writes back the first length bytes of the mapping (all of it for a negative length). */
JNIEXPORT void JNICALL Java_com_ibm_realtime_MemoryMapper_jni_1msync(JNIEnv *env, jclass cls,
	jobject memory, jlong length, jboolean async)
{
	struct mapped_file m;
	jlong base = mapped_base(env, memory, &m);
	if (base == 0) {
		return;
	}
	jlong size = (*env)->GetLongField(env, memory, m.actualSize);
	if (length >= 0) {
		jlong len = (*env)->GetLongField(env, memory, m.len);
		jlong delta = (*env)->GetLongField(env, memory, m.baseAddr) - base;
		size = delta + (length < len ? length : len);
	}
	if (msync((void *) (intptr_t) base, (size_t) size, async ? MS_ASYNC : MS_SYNC) != 0) {
		throw_errno(env, "java/lang/IllegalArgumentException", "msync", errno);
	}
}

JNIEXPORT jlong JNICALL Java_com_ibm_realtime_OverlayPhysicalMemory_jni_1malloc(JNIEnv *env,
	jclass cls, jlong size)
{
	if (size < 0) {
		return 0;
	}
	return (jlong) (intptr_t) calloc(1, (size_t) size);
}

JNIEXPORT void JNICALL Java_com_ibm_realtime_OverlayPhysicalMemory_jni_1free(JNIEnv *env,
	jclass cls, jlong addr)
{
	free((void *) (intptr_t) addr);
}

static jclass overlay_class;

/* A direct buffer over the native block vLow of pSize bytes; null once the block is freed. */
JNIEXPORT jobject JNICALL Java_com_ibm_realtime_OverlayPhysicalMemory_getBuffer(JNIEnv *env,
	jobject self)
{
	jclass c = rtvm_class(env, &overlay_class, "com/ibm/realtime/OverlayPhysicalMemory");
	if (c == NULL) {
		return NULL;
	}
	jfieldID vLow = (*env)->GetFieldID(env, c, "vLow", "J");
	jfieldID pSize = (*env)->GetFieldID(env, c, "pSize", "J");
	if (vLow == NULL || pSize == NULL) {
		return NULL;
	}
	jlong block = (*env)->GetLongField(env, self, vLow);
	if (block == 0) {
		return NULL;
	}
	return (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) block,
		(*env)->GetLongField(env, self, pSize));
}

/*
 * Checks Util's CPU binding and safe-thread creation on Linux by reading each thread's allowed CPU
 * list from /proc. task finds a thread's kernel task by comparing its comm file with the Java
 * thread name, and cpus pulls the Cpus_allowed_list value from that task's status file. parked
 * supplies a named daemon thread that stays alive until a shared latch is released. A mask of 1
 * allows only CPU 0, so a bound thread shows the list "0".
 */
package com.ibm.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.realtime.ImmortalMemory;
import javax.realtime.NoHeapRealtimeThread;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;

import org.junit.jupiter.api.Test;

public class UtilTest {

	/** The thread's task in /proc/self/task, found by its name. */
	public static Path task(Thread t) throws IOException {
		try (var tasks = Files.list(Path.of("/proc/self/task"))) {
			return tasks.filter(p -> {
				try {
					// A task can end between the listing and the read; its IOException counts as
					// no match.
					return Files.readString(p.resolve("comm")).trim().equals(t.getName());
				} catch (IOException gone) {
					return false;
				}
			}).findFirst().orElseThrow(() -> new AssertionError("no task named " + t.getName()));
		}
	}

	static String cpus(Thread t) throws IOException {
		// substring(18) drops the 18-character "Cpus_allowed_list:" prefix.
		return Files.readAllLines(task(t).resolve("status")).stream().filter(l -> l.startsWith("Cpus_allowed_list:"))
				.findFirst().get().substring(18).trim();
	}

	static Thread parked(CountDownLatch release) throws InterruptedException {
		CountDownLatch ready = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			ready.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}, "Bound-" + ready.hashCode() % 1000);
		t.setDaemon(true);
		t.start();
		// Waiting for ready makes sure the thread is running, and so has a task, before the caller
		// looks it up.
		ready.await();
		return t;
	}

	@Test
	void bindingSetsTheCpuMaskTheOsShows() throws Throwable {
		CountDownLatch release = new CountDownLatch(1);
		Thread other = parked(release);
		String all = cpus(other);
		long previous = Util.bindJavaThread(other, 1);
		assertEquals("0", cpus(other));
		// Restoring the saved mask returns the mask just replaced, which is 1.
		assertEquals(1, Util.bindJavaThread(other, previous));
		assertEquals(all, cpus(other));
		assertThrows(IllegalArgumentException.class, () -> Util.bindJavaThread(other, 0));

		AtomicReference<Object> seen = new AtomicReference<>();
		RealtimeThread rt = new RealtimeThread() {
			public void run() {
				Util.bindCurrentThread(1);
				try {
					seen.set(cpus(this));
				} catch (Exception e) {
					seen.set(e);
				}
			}
		};
		rt.start();
		rt.join();
		assertEquals("0", seen.get());

		// bindJavaThreads returns the earlier mask, which the finally block restores so later
		// tests are not left on CPU 0.
		long mine = Util.bindJavaThreads(1);
		try {
			assertEquals("0", cpus(other));
			// Threads that started before the stand-in's start-up are bound too.
			Thread finalizer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Finalizer"))
					.findFirst().get();
			assertEquals("0", cpus(finalizer));
			Thread later = parked(release);
			assertEquals("0", cpus(later));
		} finally {
			Util.bindJavaThreads(mine);
		}
		assertEquals(all, cpus(other));
		release.countDown();
	}

	@Test
	void safeThreadsAreOfTheCallersKind() throws Throwable {
		AtomicReference<Object> fromRt = new AtomicReference<>(), fromNoHeap = new AtomicReference<>();
		assertFalse(Util.isCurrentThreadRealtime());
		assertFalse(Util.createSafeThread(() -> {
		}) instanceof RealtimeThread);
		PriorityParameters pp = new PriorityParameters(22);
		RealtimeThread rt = new RealtimeThread(pp) {
			public void run() {
				assertTrue(Util.isCurrentThreadRealtime() && !Util.isCurrentThreadNoHeapRealtime());
				Thread child = Util.createSafeThread(() -> {
				});
				// A safe thread made from a RealtimeThread shares its parent's PriorityParameters
				// object, as assertSame checks after the join.
				fromRt.set(((RealtimeThread) child).getSchedulingParameters());
				// A NoHeapRealtimeThread may not be allocated in heap memory, so it is created
				// while immortal memory is the current area.
				ImmortalMemory.instance().executeInArea(() -> {
					Runnable logic = () -> fromNoHeap.set(Util.isCurrentThreadNoHeapRealtime()
							&& Util.createSafeThread(() -> {
							}) instanceof NoHeapRealtimeThread);
					NoHeapRealtimeThread nh = new NoHeapRealtimeThread(null, null, null, ImmortalMemory.instance(),
							null, logic);
					nh.start();
					try {
						nh.join();
					} catch (InterruptedException e) {
					}
				});
			}
		};
		rt.start();
		rt.join();
		assertSame(pp, fromRt.get());
		assertEquals(true, fromNoHeap.get());
	}
}

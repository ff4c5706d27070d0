/*
 * Launches a program in a separate JVM and checks from its printed output what realtime start-up
 * left running. run builds the java command from the current JVM, copies its -agentpath options,
 * and waits for the child to exit. The Plain main counts and names the live threads, then switches
 * between immortal and heap memory. The test then matches the exact lines it printed.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.ibm.realtime.Util;

public class StartupTest {

	/** Runs main in a JVM of its own with the stand-in loaded; gives what it printed once it ended normally. */
	public static String run(Class<?> main, String... options) throws Exception {
		// The child uses the same java binary and, further down, the same class path as this JVM.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		// Every -agentpath option of this JVM is passed on, so the child starts with the same
		// native agents.
		ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-agentpath:"))
				.forEach(command::add);
		command.addAll(List.of(options));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName()));
		// Output goes to a temporary file, so the child never blocks on a full pipe.
		File out = File.createTempFile("child", ".out");
		out.deleteOnExit();
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// This kills the child only if it did not end within the 60 s wait.
		p.destroyForcibly();
		String printed = Files.readString(out.toPath());
		// A timeout or a nonzero exit fails the test, with the child's output as the message.
		assertTrue(ended && p.exitValue() == 0, printed);
		return printed;
	}

	@Test
	void startUpRunsTheOneTimeInitializationForAPlainProgram() throws Exception {
		String out = run(Plain.class);
		// The prestarted server threads (6 heap, 2 immortal, 2 no-heap), the signal scheduler and the timer threads.
		assertTrue(out.contains("RealtimeThread 8\nNoHeapRealtimeThread 2\n"), out);
		for (String name : new String[] {"RTPOSIXSignalHandler", "RTTimer", "RTTimerPolluted", "NHRTTimer"}) {
			assertTrue(out.contains("\n" + name + "\n"), name);
		}
		// The last line shows that one-time class initialization is done, and that the heap was
		// current inside the helper and immortal memory after it.
		assertTrue(out.endsWith("initialized true, heap truetrue\n"), out);
	}

	/** Starts nothing realtime: lists the live threads, then uses the memory helper that start-up installed. */
	public static class Plain {
		public static void main(String[] args) {
			int[] counts = new int[2];
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Comparing exact classes counts only plain RealtimeThread and
				// NoHeapRealtimeThread instances, not subclasses.
				counts[0] += t.getClass() == RealtimeThread.class ? 1 : 0;
				counts[1] += t.getClass() == NoHeapRealtimeThread.class ? 1 : 0;
				System.out.println(t.getName());
			}
			System.out.println("RealtimeThread " + counts[0] + "\nNoHeapRealtimeThread " + counts[1]);
			boolean[] heap = new boolean[2];
			ImmortalMemory.instance().executeInArea(() -> {
				// The value returned on entering the heap is handed back to exitLastMemoryArea to
				// restore the previous area.
				long old = Util.enterHeapMemoryArea();
				heap[0] = RealtimeThread.getCurrentMemoryArea() == HeapMemory.instance();
				Util.exitLastMemoryArea(old);
				heap[1] = RealtimeThread.getCurrentMemoryArea() == ImmortalMemory.instance();
			});
			System.out.println("initialized " + J9Utils.getClassInitializationDone() + ", heap " + heap[0] + heap[1]);
		}
	}
}

/*
 * Runs a periodic realtime thread to completion, then prints four figures it gathered: its own
 * period count, the handler's run count, scope use seen from inside the scope, and scope use after
 * the last exit. The thread, the scope body and the handler share state through an AtomicInteger
 * and one-element arrays, because anonymous classes can only capture final locals.
 */
import java.util.concurrent.atomic.AtomicInteger;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.LTMemory;
import javax.realtime.PeriodicParameters;
import javax.realtime.PriorityParameters;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

/**
 * A periodic realtime thread at priority 25 runs five 10 ms periods. In each period it works in a
 * scoped memory area and fires an event whose handler counts its runs.
 */
public class PeriodicScopes {
    public static void main(String[] args) throws InterruptedException {
        final AtomicInteger handled = new AtomicInteger();
        final AsyncEvent tick = new AsyncEvent();
        tick.addHandler(new AsyncEventHandler(new Runnable() {
            public void run() {
                handled.incrementAndGet();
            }
        }));
        final LTMemory scope = new LTMemory(64 * 1024);
        final long[] consumedInside = new long[1];
        final int[] periods = new int[1];

        RealtimeThread periodic = new RealtimeThread(new PriorityParameters(25),
                new PeriodicParameters(null, new RelativeTime(10, 0))) {
            public void run() {
                for (int i = 0; i < 5; i++) {
                    // Inside enter the scope is the allocation context, so the StringBuilder's
                    // storage is taken from the scope's 64 KB.
                    scope.enter(new Runnable() {
                        public void run() {
                            StringBuilder temporary = new StringBuilder();
                            for (int j = 0; j < 100; j++) {
                                temporary.append(j);
                            }
                            consumedInside[0] = scope.memoryConsumed();
                        }
                    });
                    // The handler runs on a server thread, not here, so its count can lag behind
                    // periods[0].
                    tick.fire();
                    periods[0]++;
                    waitForNextPeriod();
                }
            }
        };
        periodic.start();
        periodic.join();
        // join waits only for the periodic thread, so this pause gives the server time to run
        // releases still pending.
        Thread.sleep(100);

        System.out.println("periods run: " + periods[0]);
        System.out.println("handler runs: " + handled.get());
        System.out.println("scope memory consumed inside: " + consumedInside[0]);
        System.out.println("scope memory consumed after: " + scope.memoryConsumed());
    }
}

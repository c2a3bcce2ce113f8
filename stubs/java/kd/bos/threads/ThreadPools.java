// Stand-in of the host platform (thread pools), for running the plugins here.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public class ThreadPools {
    private static final List<Thread> STARTED = new ArrayList<>();

    public static void executeOnce(String taskName, Runnable task) {
        Thread thread = new Thread(task, taskName);
        synchronized (STARTED) {
            STARTED.add(thread);
        }
        thread.start();
    }

    /** Waits until every task started so far has finished (for tests and the example). */
    public static void awaitAll() throws InterruptedException {
        while (true) {
            Thread next;
            synchronized (STARTED) {
                if (STARTED.isEmpty()) {
                    return;
                }
                next = STARTED.remove(0);
            }
            next.join();
        }
    }
}

/** Stand-in for the host platform's thread pool: a fixed ExecutorService whose tasks run under the submitter's RequestContext. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    /** Tasks submitted to any pool and not yet finished. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private final ExecutorService executor;

    public ThreadPool(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.get();
        PENDING.incrementAndGet();
        try {
            return executor.submit(() -> {
                RequestContext.set(context);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(null);
                    finished();
                }
            });
        } catch (RuntimeException e) {
            finished();
            throw e;
        }
    }

    private static void finished() {
        synchronized (PENDING) {
            PENDING.decrementAndGet();
            PENDING.notifyAll();
        }
    }

    /**
     * Waits until every task submitted to any pool has finished, including tasks those tasks submitted (the host
     * scheduler's end of a job run); false when the time runs out first.
     */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                PENDING.wait(left);
            }
        }
        return true;
    }
}

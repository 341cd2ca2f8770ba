/*
 * Gives each customer id its own single-thread scheduled executor and runs one-shot LicenseTask
 * submissions on it after a delay in seconds. Lookup reads the concurrent map first and enters the
 * synchronized ensureExist only on a miss. ensureExist checks again, so at most one executor is
 * created per id.
 */
package kd.ebg.receipt.common.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

//根据银企客户id分组，每个客户一个线程池，1个线程
public class ScheduleManager {

    /**
     * Entries are only added here; an executor stays mapped to its customer id for later
     * submissions.
     */
    private static Map<String, ScheduledExecutorService> licenseRefreshExecutors = new ConcurrentHashMap<>(50);

    private static ScheduledExecutorService getLicenseRefreshExecutor(String customId) {
        ScheduledExecutorService scheduledExecutorService = licenseRefreshExecutors.get(customId);
        if (scheduledExecutorService == null) {
            scheduledExecutorService = ensureExist(customId);
        }
        return scheduledExecutorService;
    }

    private static synchronized ScheduledExecutorService ensureExist(String customId) {
        ScheduledExecutorService scheduledExecutorService = licenseRefreshExecutors.get(customId);
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            licenseRefreshExecutors.put(customId, scheduledExecutorService);
        }
        return scheduledExecutorService;
    }

    public static void submitTask(String customId, LicenseTask licenseTask, long delay) {
        ScheduledExecutorService licenseRefreshExecutor = getLicenseRefreshExecutor(customId);
        // schedule runs the task once; repetition comes from LicenseTask.run submitting itself
        // again.
        licenseRefreshExecutor.schedule(licenseTask, delay, TimeUnit.SECONDS);

    }
}

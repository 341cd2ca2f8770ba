/** Stand-in for the host platform's service registry: ILogService is a sink that records each audit log and writes it to the log. */
package kd.bos.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    /** The audit-log sink: keeps every record it is given. */
    public static class RecordingLogService implements ILogService {
        private static final Logger LOG = LoggerFactory.getLogger(RecordingLogService.class);
        private final List<AppLogInfo> logs = new CopyOnWriteArrayList<>();

        @Override
        public void addLog(AppLogInfo logInfo) {
            logs.add(logInfo);
            LOG.info("audit log: {}", logInfo);
        }
    }

    private static final Map<Class<?>, Object> SERVICES = Map.of(ILogService.class, new RecordingLogService());

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.get(serviceClass);
    }
}

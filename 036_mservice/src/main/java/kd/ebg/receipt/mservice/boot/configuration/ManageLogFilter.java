/*
 * Logback filter that accepts only events from loggers whose names start with
 * kd.ebg.receipt.manage and denies all others.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 过滤器：只放行 kd.ebg.receipt.manage 的日志
 *
 */
public class ManageLogFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {

       // Prefix match, so any deeper package under kd.ebg.receipt.manage passes as well.
       if (event.getLoggerName().startsWith("kd.ebg.receipt.manage"))
        {
            return FilterReply.ACCEPT;
        }

        return FilterReply.DENY;
    }
}

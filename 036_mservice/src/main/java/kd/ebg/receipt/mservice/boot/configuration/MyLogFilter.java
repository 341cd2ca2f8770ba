/*
 * Logback filter that accepts events whose logger name starts with kd.ebg.receipt or
 * receipt_message and denies all others.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.springframework.stereotype.Component;

/**
 * 过滤器：只放行回单相关日志
 */
@Component
public class MyLogFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {
         // Accepts the same set as EBCLogstashFilter; only the order of the two prefix checks
         // differs.
         if (event.getLoggerName().startsWith("kd.ebg.receipt") ||
         event.getLoggerName().startsWith("receipt_message")) {
            return FilterReply.ACCEPT;
        }

        return FilterReply.DENY;
    }
}

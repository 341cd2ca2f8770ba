/*
 * Logback filter that accepts events whose logger name starts with receipt_message or
 * kd.ebg.receipt and denies all others.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.springframework.stereotype.Component;

/**
 * 过滤器：只放行回单相关日志
 *
 */
@Component
public class EBCLogstashFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {
        // A prefix match, so sub-packages such as kd.ebg.receipt.manage are accepted too.
        if (event.getLoggerName().startsWith("receipt_message") ||
                event.getLoggerName().startsWith("kd.ebg.receipt")
        ) {
            return FilterReply.ACCEPT;
        }
        return FilterReply.DENY;
    }
}

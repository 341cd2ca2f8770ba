/*
 * Logback filter that accepts only events whose logger name starts with receipt_message and denies
 * all others, so an appender using it receives just bank message logs.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.springframework.stereotype.Component;

/**
 * 过滤器：只放行银行报文日志（receipt_message）
 */
@Component
public class BankLogFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {
        // A prefix test, so any longer logger name beginning with this text is accepted as well.
        if (event.getLoggerName().startsWith("receipt_message")) {
            return FilterReply.ACCEPT;
        }
        return FilterReply.DENY;
    }
}

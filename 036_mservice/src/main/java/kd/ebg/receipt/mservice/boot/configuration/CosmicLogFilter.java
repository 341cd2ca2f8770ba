/*
 * Logback filter that is the inverse of the receipt-only filters: it denies events from six
 * logger-name prefixes covering aqap, receipt and note and accepts everything else.
 */
package kd.ebg.receipt.mservice.boot.configuration;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 过滤器：排除 aqap、receipt、note 相关日志，其余放行
 *
 */
public class CosmicLogFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {

        // The kd.ebg.receipt prefix also covers kd.ebg.receipt.manage, so events that
        // ManageLogFilter would accept are always denied here.
        if (event.getLoggerName().startsWith("aqap_message") ||
                event.getLoggerName().startsWith("kd.ebg.aqap")||
                event.getLoggerName().startsWith("receipt_message") ||
                event.getLoggerName().startsWith("kd.ebg.receipt") ||
                event.getLoggerName().startsWith("note_message") ||
                event.getLoggerName().startsWith("kd.ebg.note")
        ) {
            return FilterReply.DENY;
        }
        return FilterReply.ACCEPT;
    }
}

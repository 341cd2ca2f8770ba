/*
 * Immutable name-to-value snapshot of operations details; callers add entries through
 * Builder.withDetail in the order wanted, then call build.
 */
package kd.ebg.receipt.common.framework.info;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运维信息：名称 -> 内容，由 Builder 逐项添加后生成，生成后不可修改
 */
public final class Info {

    private final Map<String, Object> details;

    private Info(Builder builder) {
        // Copies the builder's map, so later withDetail calls on the same builder leave an already
        // built Info unchanged; key order is kept.
        this.details = Collections.unmodifiableMap(new LinkedHashMap<>(builder.content));
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public static class Builder {

        private final Map<String, Object> content = new LinkedHashMap<>(16);

        public Builder withDetail(String key, Object value) {
            content.put(key, value);
            return this;
        }

        public Info build() {
            return new Info(this);
        }
    }
}

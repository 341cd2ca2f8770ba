package kd.ebg.receipt.common.model.data;

import java.util.Collections;
import java.util.List;

/**
 * Sort option for queries: an ordered list of (property, direction) pairs. unsorted() has no
 * orders, which the repositories turn into an empty order-by.
 */
public class Sort {

    /**
     * One shared instance backed by an immutable empty list, so adding an order to its toList
     * result throws.
     */
    private static final Sort UNSORTED = new Sort(Collections.emptyList());

    private final List<Order> orders;

    /**
     * Private and called only for UNSORTED, so every Sort that exists has no orders and toList is
     * always empty.
     */
    private Sort(List<Order> orders) {
        this.orders = orders;
    }

    public static Sort unsorted() {
        return UNSORTED;
    }

    public List<Order> toList() {
        return orders;
    }

    public enum Direction {
        ASC,
        DESC;

        /**
         * Only ASC is ascending; callers that get false should treat the order as descending.
         */
        public boolean isAscending() {
            return this == ASC;
        }
    }

    public static class Order {
        private final Direction direction;
        private final String property;

        public Order(Direction direction, String property) {
            this.direction = direction;
            this.property = property;
        }

        public Direction getDirection() {
            return direction;
        }

        public String getProperty() {
            return property;
        }
    }
}

package kd.ebg.receipt.common.model.data;

import java.util.List;

/**
 * One page of query results together with the request that produced it and the total row count.
 */
public interface Page<T> {

    List<T> getContent();

    /**
     * Row count across all pages, not the size of this page's content list.
     */
    long getTotalElements();

    Pageable getPageable();
}

/*
 * Read-only view of a page request: page index, page size and sort order.
 */
package kd.ebg.receipt.common.model.data;

public interface Pageable {
    int getPageNumber();

    int getPageSize();

    Sort getSort();

}

package kd.ebg.receipt.common.model.data;

/**
 * Immutable once built: there are no setters, and the fields are set only in the constructor.
 */
public class PageRequest implements Pageable{

    private int number;
    private int pageSize;
    private Sort sort;


    /**
     * Creates a new {@link PageRequest} with sort parameters applied.
     *
     * @param index zero-based page number.
     * @param size the size of the page to be returned.
     * @param sort the Sort columns.
     * @return a new {@link PageRequest}
     */
    public static PageRequest of(int index, int size, Sort sort) {
        // No bounds check is made, so a negative index or a size of zero passes through unchanged
        // to whatever builds the query.
        return new PageRequest(index, size, sort);
    }

    /**
     * Creates a new unsorted {@link PageRequest}.
     *
     * @param index zero-based page number.
     * @param size the size of the page to be returned.
     * @return a new {@link PageRequest}
     */
    public static PageRequest of(int index, int size) {
        // Uses an explicit unsorted Sort instead of null, so getSort on this path never returns
        // null.
        return new PageRequest(index, size, Sort.unsorted());
    }




    /**
     * Protected so subclasses can extend it; other callers go through the static of factories.
     */
    protected PageRequest(int index, int size, Sort sort) {

        this.number = index;
        this.pageSize = size;
        this.sort = sort;
    }

    @Override
    public int getPageNumber() {
        return number;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public Sort getSort() {
        return sort;
    }
}

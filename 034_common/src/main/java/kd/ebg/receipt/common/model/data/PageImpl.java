package kd.ebg.receipt.common.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Page backed by a list. The no-arg constructor gives an empty page with no request.
 */
public class PageImpl<T> implements Page<T> {

    private final List<T> content;
    private final Pageable pageable;
    private final long total;

    /**
     * The empty page's list can be added to and its request is null, so callers must not assume
     * getPageable returns a value.
     */
    public PageImpl() {
        this(new ArrayList<>(), null, 0L);
    }

    public PageImpl(List<T> content, Pageable pageable, long total) {
        // The list is kept as passed, not copied; later changes to it show through getContent.
        this.content = content;
        this.pageable = pageable;
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public long getTotalElements() {
        return total;
    }

    @Override
    public Pageable getPageable() {
        return pageable;
    }
}

/** Stand-in for the host platform's event that lets a list plugin add filters to the list query. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The list query's filters; a plugin adds to this list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}

/** Stand-in for the host platform's event args of a filter panel search: the chosen values and their filters. */
package kd.bos.form.events;

import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class FilterContainerSearchClickArgs {

    private final FilterParameter filterParameter;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(FilterParameter filterParameter, Map<String, Object> filterValues) {
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The value chosen for a field, null if none. */
    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}

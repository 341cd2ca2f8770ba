/** Stand-in for the host platform's list data provider: queries one page of an entity's rows under the list's filters. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A list plugin may subclass it to build rows itself. The list sets the entity, its fields and
 * the filters before it asks for data.
 */
public class ListDataProvider {

    private final QueryResult queryResult = new QueryResult();
    private String entityId;
    private String listFields;
    private List<QFilter> qFilters = new ArrayList<>();

    /** Rows start .. start+limit-1 of the entity's rows that pass the filters (each with its id). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, selectFields(),
                qFilters.toArray(new QFilter[0]));
        int count = rows.size();
        int from = Math.min(start, count);
        int to = Math.min(from + limit, count);
        rows.subList(to, count).clear();
        rows.subList(0, from).clear();
        queryResult.setCollection(rows);
        queryResult.setDataCount(count);
        return rows;
    }

    /** The number of rows of all pages, known after getData. */
    public int getRealCount() {
        return queryResult.getDataCount();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    private String selectFields() {
        if (listFields == null || listFields.trim().isEmpty()) {
            return "id";
        }
        for (String field : listFields.split(",")) {
            if (field.trim().equalsIgnoreCase("id")) {
                return listFields;
            }
        }
        return "id," + listFields;
    }
}

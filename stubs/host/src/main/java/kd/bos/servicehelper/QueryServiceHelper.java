/** Stand-in for the host platform's query service: flat rows of selected fields, dotted paths and aggregates. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.HostOrm;
import kd.bos.orm.query.QFilter;

/**
 * A row holds each select item under its alias, or else under its text ({@code "bank_login.number"}); a bare
 * reference field gives the referenced row's id.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return rows(entityName, selectFields, filters, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = rows(entityName, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return HostOrm.exists(entityName, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : HostOrm.select(entityName, selectFields, filters, orderBy, 0, -1, new ArrayList<>())) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static DynamicObjectCollection rows(String entityName, String selectFields, QFilter[] filters, int limit) {
        List<String> keys = new ArrayList<>();
        List<Map<String, Object>> rows = HostOrm.select(entityName, selectFields, filters, null, 0, limit, keys);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName, keys));
        for (Map<String, Object> values : rows) {
            DynamicObject row = result.addNew();
            values.forEach(row::set);
            row.acceptChanges();
        }
        return result;
    }
}

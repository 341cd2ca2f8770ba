/** Stand-in for the host platform's delete service. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.HostOrm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the rows that pass the filters and returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return HostOrm.delete(entityName, filters);
    }

    /** Deletes the rows with these primary keys and returns how many. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return HostOrm.deleteByPks(type.getName(), pks);
    }
}

/** Stand-in for the host platform's log store: inserts log objects into their entity's table. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.HostOrm;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> dataEntities) {
        HostOrm.insert(dataEntities);
    }
}

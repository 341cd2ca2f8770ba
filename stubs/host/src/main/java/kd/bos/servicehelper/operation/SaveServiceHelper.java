/** Stand-in for the host platform's save service: inserts new objects (with new ids) and writes changes of stored ones. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.HostOrm;

public class SaveServiceHelper {

    /** Saves the objects (id 0 gets a new id) and returns them, as a DynamicObject[]. */
    public static Object[] save(DynamicObject[] dataEntities) {
        HostOrm.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    /** Writes the properties set on stored objects. */
    public static void update(DynamicObject... dataEntities) {
        HostOrm.update(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
        return new OperationResult();
    }
}

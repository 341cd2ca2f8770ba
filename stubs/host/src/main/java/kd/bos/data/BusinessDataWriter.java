/** Stand-in for the host platform's business data writer: saves objects as SaveServiceHelper does. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.HostOrm;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        HostOrm.save(dataEntities);
        return dataEntities;
    }
}

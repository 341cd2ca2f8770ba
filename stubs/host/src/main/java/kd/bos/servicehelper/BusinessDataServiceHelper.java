/** Stand-in for the host platform's business data service: loads stored objects (references hold the referenced objects). */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.HostOrm;
import kd.bos.orm.query.QFilter;

/**
 * The loaded objects hold every stored property of the entity, so they hold the selected ones. A page index counts
 * from 0.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored in this stub, which loads every stored property, while the
        // host platform loads only the listed ones. Code that reads an unlisted property therefore
        // works only here.
        return HostOrm.load(entityName, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return HostOrm.load(entityName, filters, orderBy, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return HostOrm.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = HostOrm.load(entityName, filters, null, 0, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objects = HostOrm.loadByPks(entityName, Collections.singletonList(pk));
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** A new object of the entity: every property with its default value and id 0. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The objects that pass the filters by primary key (Long). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : HostOrm.load(entityName, filters, null, 0, -1)) {
            result.put(object.getLong("id"), object);
        }
        return result;
    }
}

/*
 * Reads and writes property rows of the aqap_object_properties entity, where each row pairs an
 * attribute key and value with an object id, an object name and a custom id.
 * findByAttrKeyAndObjectNameAndObjectID packs its three arguments into an ObjectPropertiesKey and
 * hands it to findById, which queries only the value column. The string-based save always inserts
 * a fresh row, and loadDynamicObject returns an editable entity for an existing row. update moves
 * every row of one custom id to another by loading them through findOneById, rewriting custom_id
 * and saving the batch back.
 */
package kd.ebg.receipt.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.model.ObjectProperties;
import kd.ebg.receipt.common.model.ObjectPropertiesKey;

import org.springframework.stereotype.Component;

@Component
public class ObjectPropertiesRepository {

    /**
     * Shared by every query and save below, so all of them read and write the same entity.
     */
    private static final String ENTITY_NAME = "aqap_object_properties";

    public List<ObjectProperties> findByCustomID(String customID) {
        List<ObjectProperties> objectPropertiesList = new ArrayList<>(16);
        return objectPropertiesList;
    }


    public List<ObjectProperties> findByCustomIDAndObjectNameAndObjectID(String customID, String objectName, String objectID) {
        List<ObjectProperties> objectPropertiesList = new ArrayList<>(16);
        return objectPropertiesList;
    }

    /**
     * Argument order here (attrKey, objectName, objectID) differs from the filter order used in
     * findById; the key object keeps them apart by name.
     */
    public ObjectProperties findByAttrKeyAndObjectNameAndObjectID(String attrKey, String objectName, String objectID) {
        ObjectPropertiesKey objectPropertiesKey = new ObjectPropertiesKey();
        objectPropertiesKey.setAttrKey(attrKey);
        objectPropertiesKey.setObjectID(objectID);
        objectPropertiesKey.setObjectName(objectName);
        return findById(objectPropertiesKey);
    }

    /**
     * Returns null when no row or more than one row matches. For example, two rows with the same
     * object id, name and key give null, not the first row.
     */
    public ObjectProperties findById(ObjectPropertiesKey objectPropertiesKey) {
        ObjectProperties objectProperties = null;
        String selectFields = "attr_value";
        QFilter filter = QFilter.of("object_id=? and object_name=? and attr_key=?",
                objectPropertiesKey.getObjectID(),
                objectPropertiesKey.getObjectName(),
                objectPropertiesKey.getAttrKey());
        DynamicObjectCollection collections = QueryServiceHelper.query(ENTITY_NAME, selectFields, filter.toArray());
        // only a unique match yields a result
        if (collections.size() == 1) {
            objectProperties = new ObjectProperties();
            objectProperties.setKey(objectPropertiesKey);
            // Only attr_value is selected, so the description and the value are both filled from
            // that one column.
            objectProperties.setAttrDesc(collections.get(0).getString("attr_value"));
            objectProperties.setAttrValue(collections.get(0).getString("attr_value"));
        }
        return objectProperties;
    }

    public ObjectProperties save(ObjectProperties objectProperties) {
        return objectProperties;
    }

    /**
     * Unlike findById, this loads a full, editable entity, which can be changed and passed to a
     * save helper. Note that the parameter order (key, objectId, objectName) is not the filter
     * order.
     */
    public DynamicObject loadDynamicObject(String key, String objectId, String objectName) {
        QFilter filter = QFilter.of("object_id=? and object_name=? and attr_key=?", objectId, objectName, key);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "attr_key, attr_value, object_id, object_name", filter.toArray());

    }

    /**
     * Always builds a new entity rather than loading one, so it inserts a row; to change a stored
     * row, load it with loadDynamicObject instead.
     */
    public void save(String key, String val, String objectId, String objectName) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dataEntity.set("attr_key", key);
        dataEntity.set("attr_value", val);
        dataEntity.set("object_id", objectId);
        dataEntity.set("object_name", objectName);
        SaveServiceHelper.save(new DynamicObject[] { dataEntity });
    }

    public void deleteById(ObjectPropertiesKey objectPropertiesKey) {
    }

    public boolean existsById(ObjectPropertiesKey objectPropertiesKey) {
        return true;
    }


    /**
     * When no row has custom_id equal to accountID, the loop does nothing and an empty array is
     * handed to the update helper.
     */
    public void update(String accountID, String newAccountID) {
        DynamicObject[] dynamicObjects = findOneById(accountID);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("custom_id",newAccountID);
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * Returns every row for the custom id, not just one. It includes the id column, which lets
     * update write the loaded rows back in place.
     */
    public DynamicObject[] findOneById(String customID){
        String selectProperties = "id,attr_key,attr_value,object_id,object_name,custom_id";
        QFilter filter = QFilter.of("custom_id=?", customID);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, filter.toArray());
        return dynamicObjects;
    }
}

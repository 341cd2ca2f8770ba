/** Stand-in for the host platform's type of data objects: an entity key and its properties (the columns of its table). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.HostDatabase;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final List<String> fixedProperties;

    public DynamicObjectType(String name) {
        this.name = name;
        this.fixedProperties = null;
    }

    /** Stand-in only: the type of query rows, whose properties are the selected fields rather than the table's columns. */
    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        this.fixedProperties = new ArrayList<>(propertyNames);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDBRouteKey() {
        return "ebg";
    }

    public DynamicProperty getPrimaryKey() {
        return new DynamicProperty("id", 0L);
    }

    /** The properties with the values a new object holds: the table's columns, or the selected fields of a query row. */
    public List<DynamicProperty> getProperties() {
        List<DynamicProperty> properties = new ArrayList<>();
        if (fixedProperties != null) {
            for (String p : fixedProperties) {
                properties.add(new DynamicProperty(p, null));
            }
            return properties;
        }
        HostDatabase.Table table = HostDatabase.table(name);
        if (table == null) {
            return properties;
        }
        for (HostDatabase.Column column : table.columns.values()) {
            properties.add(new DynamicProperty(column.property, column.defaultValue()));
        }
        return properties;
    }
}

/** Stand-in for the host platform's collection of data objects of one entity type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Adds a new object of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject object = new DynamicObject(type);
        add(object);
        return object;
    }
}

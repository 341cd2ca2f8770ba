/** Stand-in for the host platform's main entity type: the entity's stored properties plus the ones registered at run time. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

public class MainEntityType extends DynamicObjectType implements Cloneable {

    private List<DynamicProperty> registered = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy whose registered properties can change without changing this type's. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.registered = new ArrayList<>(registered);
        return copy;
    }

    /** Adds a text property (not stored in the entity's table); new objects of this type hold it as "". */
    public void registerSimpleProperty(TextProp property) {
        registered.add(new DynamicProperty(property.getName(), ""));
    }

    @Override
    public List<DynamicProperty> getProperties() {
        List<DynamicProperty> properties = super.getProperties();
        properties.addAll(registered);
        return properties;
    }
}

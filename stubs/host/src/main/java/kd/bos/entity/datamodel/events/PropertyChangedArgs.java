/** Stand-in for the host platform's event args of a field value change. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

public class PropertyChangedArgs {

    private final FieldProp property;

    public PropertyChangedArgs(FieldProp property) {
        this.property = property;
    }

    public FieldProp getProperty() {
        return property;
    }
}

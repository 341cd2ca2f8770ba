/** Stand-in for the host platform's event before the picker list of a base-data field opens. */
package kd.bos.form.field.events;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {

    private final FieldProp property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(FieldProp property, FormShowParameter formShowParameter) {
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public FieldProp getProperty() {
        return property;
    }

    /** The parameter of the picker list about to open (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}

/** Stand-in for the host platform's field property (one field of an entity type). */
package kd.bos.entity.property;

public class FieldProp {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

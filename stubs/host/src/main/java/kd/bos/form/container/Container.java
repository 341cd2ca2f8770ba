/** Stand-in for the host platform's container control: a panel holding other controls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    /** The runtime controls inside the container. */
    public List<Control> getItems() {
        return items;
    }

    /** Sends control metadata (built at runtime) to the page to be shown inside the container. */
    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }
}

/** Stand-in for the host platform's fieldset panel metadata: a titled, collapsible group of fields. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldsetPanelAp extends ControlAp {

    private boolean collapsible;
    private int grow;
    private int shrink;
    private Style style;
    private final List<ControlAp> items = new ArrayList<>();

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The metadata of the controls inside the panel. */
    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = putBase(new LinkedHashMap<>(), "fieldsetpanel");
        map.put("collapsible", collapsible);
        map.put("grow", grow);
        map.put("shrink", shrink);
        if (style != null && style.getBorder() != null) {
            map.put("borderTop", style.getBorder().getTop());
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    /** A container holding the runtime control of each item. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}

/** Stand-in for the host platform's chart axis. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only stores display properties here; no chart is drawn.
 */
public class Axis {

    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    /** A display property of the axis (axisTick, splitLine, axisLine, ...). */
    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }
}

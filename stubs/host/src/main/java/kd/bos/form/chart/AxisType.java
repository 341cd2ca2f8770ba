/** Stand-in for the host platform's chart axis type. */
package kd.bos.form.chart;

public enum AxisType {
    category, value
}

/** Stand-in for the host platform's chart side (for margins). */
package kd.bos.form.chart;

public enum Position {
    right, top
}

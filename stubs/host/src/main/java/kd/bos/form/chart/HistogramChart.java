/** Stand-in for the host platform's bar chart control: keeps the axes and series it was given. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private boolean showTooltip;
    private int refreshCount;

    /** Drops the axes and series drawn so far. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries barSeries = new BarSeries(name);
        series.add(barSeries);
        return barSeries;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    /** Sends the chart to the page; counted. */
    public void refresh() {
        refreshCount++;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<BarSeries> getSeries() {
        return series;
    }
}

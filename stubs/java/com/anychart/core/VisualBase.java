// Stand-in for AnyChart (AnyChart-Android), which no registry here serves.
// Every chart part keeps the settings it is given, by name; the fluent setters return the part.
package com.anychart.core;

import com.anychart.enums.Anchor;
import com.anychart.graphics.vector.Fill;
import com.anychart.graphics.vector.text.HAlign;
import com.anychart.graphics.vector.text.VAlign;

import java.util.HashMap;
import java.util.Map;

public class VisualBase<T extends VisualBase<T>> {

    /** A part the app reaches but never names: titles, labels, ticks, tooltips and scales. */
    public static class Part extends VisualBase<Part> {
    }

    protected final Map<String, Object> settings = new HashMap<>();

    /**
     * Each setter here only records its value under the setting's name, overwriting any earlier
     * value, and returns the part. AnyChart's own setters pass each setting to the chart as a line
     * of JavaScript, so nothing set through this class is ever drawn.
     */
    @SuppressWarnings("unchecked")
    protected T set(String name, Object value) {
        settings.put(name, value);
        return (T) this;
    }

    public T enabled(boolean enabled) { return set("enabled", enabled); }

    public T fill(String color) { return set("fill", color); }

    public T fill(Fill fill) { return set("fill", fill); }

    public T stroke(String stroke) { return set("stroke", stroke); }

    public T padding(double top, double right, double bottom, double left) {
        return set("padding", new double[]{top, right, bottom, left});
    }

    public T margin(double top, double right, double bottom, double left) {
        return set("margin", new double[]{top, right, bottom, left});
    }

    public T radius(double radius) { return set("radius", radius); }

    public T width(double width) { return set("width", width); }

    public T text(String text) { return set("text", text); }

    public T useHtml(boolean useHtml) { return set("useHtml", useHtml); }

    public T hAlign(HAlign hAlign) { return set("hAlign", hAlign); }

    public T vAlign(VAlign vAlign) { return set("vAlign", vAlign); }

    public T anchor(Anchor anchor) { return set("anchor", anchor); }

    public T position(String position) { return set("position", position); }

    public T height(String height) { return set("height", height); }

    public T offsetX(double offsetX) { return set("offsetX", offsetX); }

    public T offsetY(String offsetY) { return set("offsetY", offsetY); }

    public T minimum(double minimum) { return set("minimum", minimum); }

    public T maximum(double maximum) { return set("maximum", maximum); }
}

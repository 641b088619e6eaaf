/*
 * Holds one style object, set at construction and returned unchanged by getStyle.
 */
package com.apptimize;

/** A config node that carries a style. */
class StyleNode {
    private final Object style;

    StyleNode(Object style) {
        this.style = style;
    }

    Object getStyle() {
        return style;
    }
}

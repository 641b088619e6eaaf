/*
 * Gathers styles into a list supplied by the caller: flag groups add theirs through collectStyles,
 * and each style node adds its single style; both visits return true.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends Visitor
{
    final List styles;
    final VariantStore owner;
    
    StyleCollector(final VariantStore owner, final List styles) {
        this.owner = owner;
        this.styles = styles;
    }
    
    @Override
    public boolean visitFlags(final Flags style) {
        style.collectStyles(this.styles);
        return true;
    }
    
    @Override
    public boolean visitNode(final StyleNode styleNode) {
        this.styles.add(styleNode.getStyle());
        return true;
    }
}

/*
 * Shows each element as its toString text, which for a ConstantValueContentProposal is its label,
 * and supplies no image.
 */
package com.zalnoren.tools.par.dialog;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

final class ConstantValueLabelProvider extends LabelProvider {

    public String getText(final Object aElement) {
        return aElement.toString();
    }

    public Image getImage(final Object aElement) {
        return null;
    }
}

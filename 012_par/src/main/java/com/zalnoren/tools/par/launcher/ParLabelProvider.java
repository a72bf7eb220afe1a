/*
 * Labels viewer elements: the text is each element's toString and every element gets the same
 * icon.
 */
package com.zalnoren.tools.par.launcher;

import com.zalnoren.tools.par.UIImage;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

final class ParLabelProvider extends LabelProvider {

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
     */
    public String getText(final Object aElement) {
        return aElement.toString();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    public Image getImage(Object aElement) {
        // Looks the icon up through UIImage by its plug-in relative path, and ignores aElement.
        return UIImage.getImage("icons/obj16/par_obj.gif");
    }
}

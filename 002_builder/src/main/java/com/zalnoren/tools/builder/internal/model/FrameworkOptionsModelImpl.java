/*
 * Holds an image's framework options, a security flag and a start level, as attributes of a
 * component without a location whose parent is the image description.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.FrameworkOptionsModel;
import com.zalnoren.tools.builder.spi.ComponentBase;

/**
 * Implementation of the {@link FrameworkOptionsModel} interface.
 */
public final class FrameworkOptionsModelImpl extends ComponentBase implements
        FrameworkOptionsModel {

    public FrameworkOptionsModelImpl(final ComponentBase element) {
        super(element);
    }
    
    public FrameworkOptionsModelImpl() {
        super("com.zalnoren.tools.builder.fwoptions", null); //$NON-NLS-1$
    }

    public ImageDescription getImageDescription() {
        // The parent is cast to ImageDescription, so an unattached model returns null.
        return (ImageDescription) this.getParent();
    }

    public String getLocation() {
        return null;
    }

    /**
     * Security is off until the attribute is set.
     */
    public boolean getSecurity() {
        return ((Boolean) this.getAttribute(
                "com.zalnoren.tools.builder.security", Boolean.valueOf(false))) //$NON-NLS-1$
                .booleanValue();
    }

    public int getStartLevel() {
        Object startLevel = this.getAttribute("com.zalnoren.tools.builder.startLevel"); //$NON-NLS-1$
        if (startLevel != null) {
            return ((Integer) startLevel).intValue();
        }
        return -1;
    }

    public void setSecurity(final boolean sec) {
        this.setAttribute("com.zalnoren.tools.builder.security", sec); //$NON-NLS-1$
    }

    /**
     * -1 means no start level. Removing the attribute makes getStartLevel return -1 again, so the
     * value round-trips.
     */
    public void setStartLevel(final int startLevel) {
        if (startLevel == -1) {
            this.removeAttribute("com.zalnoren.tools.builder.startLevel"); //$NON-NLS-1$
        } else {
            this.setAttribute("com.zalnoren.tools.builder.startLevel", startLevel); //$NON-NLS-1$
        }
    }
}

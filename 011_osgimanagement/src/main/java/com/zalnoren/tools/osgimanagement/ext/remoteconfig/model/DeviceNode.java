package com.zalnoren.tools.osgimanagement.ext.remoteconfig.model;

import com.zalnoren.tools.osgimanagement.model.Model;

/**
 * Represent the remote management node in the Framework view.
 */
public final class DeviceNode extends Model {

    /**
	 * @param elementName name of the node; it is shown with a leading space
	 */
    public DeviceNode(final String elementName) {
        // The space is prepended to the name handed to Model itself, not added only when drawn.
        super(" " + elementName);
    }
}

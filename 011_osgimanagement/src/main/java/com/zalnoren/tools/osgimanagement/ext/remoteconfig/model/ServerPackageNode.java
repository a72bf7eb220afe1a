package com.zalnoren.tools.osgimanagement.ext.remoteconfig.model;

import com.zalnoren.tools.osgimanagement.model.SimpleNode;

/**
 * Represent a OMADM package in the model.
 */
public final class ServerPackageNode extends SimpleNode {

    /**
     * Holds only the package name; no server reference is kept.
     */
    public ServerPackageNode(final String pkgName) {
        super(pkgName);
    }
}

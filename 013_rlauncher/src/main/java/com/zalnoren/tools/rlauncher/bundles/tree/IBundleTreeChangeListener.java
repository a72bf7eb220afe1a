package com.zalnoren.tools.rlauncher.bundles.tree;

import java.util.EventListener;

/**
 * The event carries no data, so listeners re-read the tree's selection and options.
 */
public interface IBundleTreeChangeListener extends EventListener {

	/**
     * Notifies listener the bundle selection has been changed or the "Include Optionals" preference has been changed.
     */
    void bundleTreeChanged();
	
}

/*
 * Marker resolution generator that offers no fixes: hasResolutions answers false for every marker
 * and getResolutions returns one shared empty array.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.resolutions;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

/**
 * Resolution generator for editing the composite-manifest
 */
public final class SubsystemManifestResolutionGenerator implements IMarkerResolutionGenerator2 {
	public SubsystemManifestResolutionGenerator() {
	}

	public boolean hasResolutions(final IMarker marker) {
		return false;
	}

	public IMarkerResolution[] getResolutions(final IMarker marker) {
		return NO_RESOLUTION;
	}

	/**
	 * One zero-length array is shared, so no new array is made per call.
	 */
	private static final IMarkerResolution[] NO_RESOLUTION = new IMarkerResolution[0];
}

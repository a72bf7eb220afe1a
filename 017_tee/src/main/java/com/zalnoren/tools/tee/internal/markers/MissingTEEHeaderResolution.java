package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.tee.internal.NLSMessages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.osgi.util.NLS;

/**
 * Resolves missing TEE headers.
 */
final class MissingTEEHeaderResolution extends AbstractTEEMarkerResolution {

	/**
	 * Name of missing header.
	 */
	private final String headerName;

	/**
	 * Value which need to be added.
	 */
	private final String headerValue;

	public MissingTEEHeaderResolution(String verHeaderName, String verHeaderValue) {
		headerName = verHeaderName;
		headerValue = verHeaderValue;
	}

	// the resolution's description

	public String getLabel() {
		// The label shows both the header and the value that will be written.
		return NLS.bind(
			NLSMessages.MissingTEEHeaderResolution_AddDefaultHeaderValue,
			headerName, headerValue);
	}

	// resolves the problem's marker

	public void run(IMarker aMarker) {
		// super.run must come first so the project is set before the manifest is written.
		super.run(aMarker);
		updateManifestHeader(headerName, headerValue);
	}

}

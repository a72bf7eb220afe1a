package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.UIImage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Resolves problems connected with the TFW-Name header. Additionally this
 * resolution sets the default TFW-Version.
 */
final class SelectStandardTWFResolution extends AbstractTEEMarkerResolution {

	private final String tfwName;

	private final String tfwVersion;

	/**
	 * Constructor
	 * 
	 * @param tfwName
	 *            name of TFW
	 * @param tfwVersion
	 *            version of TFW
	 */
	public SelectStandardTWFResolution(String tfwName, String tfwVersion) {
		this.tfwName = tfwName;
		this.tfwVersion = tfwVersion;
	}

	// description of the resolution

	public String getLabel() {
		// The label shows both the framework name and the version that will be written.
		return NLS.bind(NLSMessages.SelectStandardTWFResolution_SelectTFW,
			tfwName, tfwVersion);
	}

	// resolves problem's marker

	public void run(IMarker aMarker) {
		super.run(aMarker);
		// Name and version go into one update so they change together; capacity 2 with load factor
		// 1 fits both entries without resizing.
		Map<String, String> headersToUpdate = new HashMap<String, String>(2, 1f);
		headersToUpdate.put("TFW-Name", tfwName); //$NON-NLS-1$
		headersToUpdate.put("TFW-Version", tfwVersion); //$NON-NLS-1$
		ProjectUtility.updateProjectManifest(getProject(), headersToUpdate,
			null);
	}

	// icon representation of the resolution

	public Image getImage() {
		return UIImage.getImage(UIImage.ICON_JUNIT_PATH);
	}

}

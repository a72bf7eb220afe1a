/*
 * Exports subsystem archives and signs both the finished archive and each bundle embedded in it.
 * prepareComponent hands components that are not subsystem bundles to a matching processor. For
 * subsystem bundles it runs the inherited project or file export and guards against dependency
 * loops with a visited list kept in the shared params map. When the component has no parent image,
 * the archive at the output location is signed through signJar and copied back over the output
 * file. addComponentModel signs each embedded bundle, optionally without certificates, before
 * writing it into the archive, and outcomes of subsystem preparation are reported under the
 * preparation status key rather than thrown.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.export;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemBundleModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemFileModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemProjectModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.ComponentProcessor;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Extended {@link SubsystemExporter} that signs the exported subsystems and their embedded bundles.
 */
public final class SubsystemExporterExt extends SubsystemExporter {
	/**
	 * Always returns a map; for subsystem bundles the preparation status key ends up holding the
	 * caught failure's status, the export's own status, or OK when nothing set it.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> prepareComponent(final Component component, final Map<String, Object> params, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		if (!(component instanceof SubsystemBundleModel)) {
			// Any other component type goes to the processor registered for its type and scheme,
			// and a null answer is turned into RESULT_OK.
			ComponentProcessor processor = findProcessor(component.getType(), getScheme(component));
			Map<String, Object> result = processor.prepareComponent(component, params, monitor);

			if (result == null) {
				result = RESULT_OK;
			}
			return result;
		}

		Map<String, Object> res = new HashMap<String, Object>(3, 1);

		// The visited list lives in params, so nested preparations that share the same map see the
		// chain currently in progress.
		List<SubsystemBundleModel> visited = (List<SubsystemBundleModel>) params
				.get("com.zalnoren.tools.builder.core.visited");
		if (visited == null) {
			visited = new ArrayList<SubsystemBundleModel>();
			params.put("com.zalnoren.tools.builder.core.visited", visited);
		}

		// A component already on the chain means a cycle, for example A embeds B which embeds A:
		// the inner call for A stops here with an error status and never touches the monitor.
		if (visited.contains(component)) {
			IStatus status = Activator.newStatus(IStatus.ERROR, NLSMessages.SubsystemExporterExt_ErrDepLoop, null);
			res.put("com.zalnoren.tools.builder.preparationStatus", status);
			return res;
		}

		SubMonitor sub = SubMonitor.convert(monitor, NLSMessages.SubsystemExporterExt_GenImage, 100);

		InstallationItem item = null;
		
		try {
			visited.add((SubsystemBundleModel) component);

			if (component instanceof SubsystemProjectModel) {
				exportProject((SubsystemProjectModel) component, params, res, sub);
			} else if (component instanceof SubsystemFileModel) {
				exportFile((SubsystemFileModel) component, params, res, sub);
			}

			ImageDescription parent = component.getImageDescription();

			// Only a component without a parent image signs the output, and the step is skipped
			// when the export already recorded an ERROR status.
			if (parent == null) {
				IStatus prepStatus = (IStatus) res.get("com.zalnoren.tools.builder.preparationStatus");
				if (prepStatus == null || !prepStatus.matches(IStatus.ERROR)) {
					String outLoc = (String) params.get("com.zalnoren.tools.builder.outputLocation");
		
					String targetLoc = getFilePathFromURL(null, outLoc);
		
					// An output location that can't be turned into a file path aborts with an
					// error message that names it.
					if (targetLoc == null) {
						throw Activator.newException(NLSMessages.SubsystemExporterExt_ErrParsePath + outLoc, null);
					}
		
					File outPath = new File(targetLoc).getCanonicalFile();
		
					item = signJar(outPath, params);
					File signedPath = new File(item.getLocation()).getCanonicalFile();
		
					// Signing may leave its result at another path; when it does, that file is
					// copied over the output file.
					if (!signedPath.equals(outPath)) {
						FileUtils.copy(signedPath, outPath);
					}
				}
			}
		} catch (CoreException e) {
			res.put("com.zalnoren.tools.builder.preparationStatus", e.getStatus());
		} catch (IOException e) {
			res.put("com.zalnoren.tools.builder.preparationStatus", Activator.newStatus(IStatus.ERROR, e.getMessage(), e));
		} finally {
			// Removing in finally keeps the list limited to the current chain, so a component
			// reached twice through separate branches is not taken for a loop.
			visited.remove(component);

			if (item != null) {
				item.dispose();
			}

			sub.done();
		}

		if (!res.containsKey("com.zalnoren.tools.builder.preparationStatus")) {
			res.put("com.zalnoren.tools.builder.preparationStatus", Status.OK_STATUS);
		}
		return res;
	}

	/**
	 * Adds the specified bundle to the result archive. The signing certificates are applied to the bundle only if signing of the
	 * contents is requested.
	 * 
	 * @throws CoreException
	 */
	protected void addComponentModel(final ZipOutputStream jarOut, final ComponentModel cmp, final File bundleFile, final Map<String, Object> params) throws CoreException {
		// The bundle must exist on disk. When sign_contents is absent or false,
		// signing_certificates is taken out of params for the signJar call and put back in
		// finally, also on failure, so the shared map is unchanged afterwards. The signed stream
		// is added under the name from SubsystemUtil with the bundle file's modification time.
		if (!bundleFile.exists()) {
			throw Activator.newException(NLSMessages.SubsystemExporterExt_ErrParsePath + bundleFile, null);
		}

		Boolean signContents = (Boolean) params.get("sign_contents");

		if (signContents == null) {
			signContents = false;
		}

		InstallationItem item = null;
		List certificatesList = null;
		
		try {
			
			if (!signContents) {
				certificatesList = (List) params.remove("signing_certificates");
			}

			item = signJar(bundleFile, params);
			String targetName = SubsystemUtil.getTargetName(cmp, bundleFile);
			
			addResource(jarOut, item.getInputStream(), bundleFile.lastModified(), targetName);
		} catch (IOException e) {
			throw Activator.newException(e.getMessage(), e);
		} finally {
			if (certificatesList != null) {
				params.put("signing_certificates", certificatesList);
			}
			if (item != null) {
				item.dispose();
			}
		}
	}

	/**
	 * Prepares the file as a Java archive item with the given params. A null status counts as
	 * success, CANCEL or ERROR are thrown as CoreException, and other non-OK statuses such as
	 * warnings are logged. The caller must dispose the returned item.
	 */
	private static InstallationItem signJar(final File bundleFile, Map<String, Object> params) throws CoreException {
		BaseFileItem item = new BaseFileItem(bundleFile, "application/java-archive");
		IStatus st = item.prepare(new NullProgressMonitor(), params);
		if (st == null) {
			return item;
		}

		if (st.matches(IStatus.CANCEL) || st.matches(IStatus.ERROR)) {
			throw new CoreException(st);
		} else if (!st.isOK()) {
			Activator.log(st);
		}
		return item;
	}
}

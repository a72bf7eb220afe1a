package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;

import java.io.File;
import java.util.Dictionary;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.ModelEntry;
import org.eclipse.pde.core.plugin.PluginRegistry;

/**
 * Static builders and parsers for the string keys that identify connections, bundles and files.
 * Each key is a fixed prefix or separator layout, so the parsing methods below depend on these
 * exact formats.
 */
public final class Helper {
	
	/**
	 * Joins symbolic name and version in bundle keys. getBundleNameOnly and getBundleVersionOnly
	 * split at its first occurrence.
	 */
	private static final String BUNDLE_VERSION_SEPARATOR = " ";

	private Helper() {
	}
	
	/**
	 * Generate key for connection driver.
	 * 
	 * @param transportType the type of host transport for this connection
	 * @param transportId the type of host transport for this connection
	 * @return the key associated with this transport
	 */
	public static String generateKey(String transportType, String transportId) {	
		// Example: ("t", "d") gives "t:d". A null part becomes the text "null" instead of failing.
		return transportType + ":" + transportId;
	}

	/**
	 * Generate key for connection driver.
	 * 
	 * @param transportType the type of host transport for this connection
	 * @param transportId the type of host transport for this connection
	 * @param iagentProperties all connector properties
	 * @return the key associated with this transport
	 */
	public static String generateKey(String transportType, String transportId, Dictionary iagentProperties) {
		// A missing port falls back to "5670", so {} and {"mbsa3-port"="5670"} both give
		// "t:d:5670". This key always has three segments, so it never equals the two-argument form
		// for the same transport.
		Object portValue = iagentProperties.get("mbsa3-port"); 
		return transportType + ":" + transportId + ":" + (portValue != null ? portValue : "5670");

	}

	/**
	 * Generate key for connection driver.
	 * 
	 * Delegates to {@link #generateKey(String, String, Dictionary)}.
	 * 
	 * @param connector the connector with the required info
	 * @return the key associated with this transport
	 */

	public static String generateKey(DeviceConnector connector) {
		// Both casts throw ClassCastException if either property holds a non-String value.
		Dictionary properties = connector.getProperties();
		String transportType = (String) properties.get("transport-type");
		String transportId = (String) properties.get("transport-id");
		return generateKey(transportType, transportId, properties);
	}

	/**
	 * @param model the {@link IPluginModelBase} to generate key for
	 * @return the key associated with the model
	 */
	public static String getBundleEntryKey(IPluginModelBase model) {
		IPluginBase pb = model.getPluginBase();
		String id = pb.getId();
		// A model without an id gets the empty key rather than an exception.
		if (id == null) {
			return ""; //$NON-NLS-1$
		}
		
		StringBuffer b = new StringBuffer(id);
		//if we have multiple versions, always add the version
		ModelEntry entry = PluginRegistry.findEntry(id);
		// When the registry has no entry, the key is the bare id and the failure is only logged at
		// debug level.
		if (entry == null) {
			RLauncherPlugin.debug("Model entry for plugin " + id + " cannot be found in PDE's registry!");
		} else {
			IPluginModelBase[] allModels = entry.getActiveModels();
			// The version is added only when more than one active model shares the id. Example:
			// "a.b" alone gives "a.b", but with two active versions it gives "a.b 1.0.0". A
			// bundle's key can therefore change when another version becomes active.
			if (allModels.length > 1) {
				b.append(BUNDLE_VERSION_SEPARATOR);
				b.append(pb.getVersion());
			}
		}
		return b.toString();
	}
	
	/**
	 * @param model the {@link IPluginModelBase} to generate key for
	 * @param inProjectLocation the source prefix to put before the bundle key; may be <code>null</code> or empty for the default "ws:" prefix
	 * @param providerPrefix the prefix the key starts with
	 * @return the key associated with the model
	 */
	public static String getBundleEntryKey(IPluginModelBase model, String inProjectLocation, String providerPrefix) {
		assert providerPrefix != null;
		String bundleKey = getBundleEntryKey(model);
		StringBuffer b = new StringBuffer(providerPrefix);
		// Example: prefix "p:", null location, id "a.b" gives "p:ws:a.b". A non-empty location is
		// appended exactly as given, with no separator added.
		if (inProjectLocation == null || inProjectLocation.length() == 0) {
			b.append("ws:");
		} else {
			b.append(inProjectLocation);
		}
		b.append(bundleKey);

		return b.toString();
	}
	
	/**
	 * Return the key used to identify the bundle project.
	 * 
	 * @param project the bundle project for which we need to generate key
	 * @return the key associated with the project
	 */
	public static String getBundleEntryKey(IProject project) {
		return getBundleEntryKey(project.getName());
	}
	
	/**
	 * Return the key used to identify the bundle project.
	 * 
	 * @param projectName the name of the bundle project for which we need to generate key
	 * @return the key associated with the project
	 */
	public static String getBundleEntryKey(String projectName) {
		// Example: project "x" gives "pdetarget:pdeproject:x".
		StringBuffer key = new StringBuffer("pdetarget:");
		key.append("pdeproject:");
		key.append(projectName);
		
		return key.toString();
	}

	/**
	 * @param file the {@link IFile} to generate key for
	 * @return the key associated with the file
	 */
	public static String getBundleFileEntryKey(IFile file) {
		return getBundleFileEntryKey(file.getFullPath().toPortableString());
	}
	
	/**
	 * @param workspaceRelativePath the file path (relative to Eclipse workspace) to generate key for
	 * @return the key associated with the file
	 */
	public static String getBundleFileEntryKey(String workspaceRelativePath) {
		/*
		 *  the format is: 
		 *  
		 *  	file: + [ws:eclipse-relative,file:system-absolute] + pathTo
		 *  
		 *  ws stands for workspace relative project.
		 *  
		 *  file stands for absolute path on the system
		 */

		StringBuffer b = new StringBuffer("file:");
		b.append("ws:");
		b.append(workspaceRelativePath);
		return b.toString();
	}
	
	/**
	 * @param file the bundle {@link File} to generate key for
	 * @return the key associated with the file
	 */
	public static String getBundleFileEntryKey(File file) {
		/*
		 *  the format is: 
		 *  
		 *  	file: + [ws:eclipse-relative,file:system-absolute] + pathTo
		 *  
		 *  ws stands for workspace relative project.
		 *  
		 *  file stands for absolute path on the system
		 */

		StringBuffer b = new StringBuffer("file:");
		b.append("file:");
		b.append(file.getAbsolutePath());
		return b.toString();
	}
	
	/**
	 * @param bundleKey the key to process
	 * @return the 'pure' bundle name from a bundle key: remove version information if any
	 */
	public static String getBundleNameOnly(String bundleKey) {
		int i = bundleKey.indexOf(BUNDLE_VERSION_SEPARATOR);
		// With no separator the whole key is the name. "a.b 1.0.0" gives "a.b".
		return i != -1 ? bundleKey.substring(0, i) : bundleKey;
	}

	/**
	 * @param bundleKey the key to process
	 * @return the bundle version from a bundle key or <code>null</code> if none could be found
	 */
	public static String getBundleVersionOnly(String bundleKey) {
		int i = bundleKey.indexOf(BUNDLE_VERSION_SEPARATOR);
		// Everything after the first separator is the version. "a.b 1.0.0" gives "1.0.0" and "a.b"
		// gives null.
		return i != -1 ? bundleKey.substring(i + 1) : null;
	}
	
	/**
	 * @param symbolicName the bundle symbolic name
	 * @param version the bundle version; may be <code>null</code> or empty
	 * @return the combined symbolic name + version string ~ {[symbolic-name] [version]}
	 */
	public static String getBundleNameAndVersion(String symbolicName, String version) {
		// Inverse of the two splitters. A null or empty version yields the bare name, e.g. ("a.b",
		// "") gives "a.b".
		return symbolicName + (version != null && version.length() != 0 ? BUNDLE_VERSION_SEPARATOR + version : "");
	}

	
}

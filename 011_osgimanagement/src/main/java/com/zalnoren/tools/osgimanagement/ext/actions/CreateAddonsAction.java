package com.zalnoren.tools.osgimanagement.ext.actions;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.NLSMessages;
import com.zalnoren.tools.osgimanagement.ext.logic.PrsDocumentProvider;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamDocumentProvider;
import com.zalnoren.tools.osgimanagement.ext.logic.StreamEditorInput;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.AbstractFrameworkTreeElementAction;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * 
 * This class represents the action responsible for creating add-on configurables. It supports creation of the add-on
 * descriptor file and the common add-on properties files.
 * 
 */
public final class CreateAddonsAction extends AbstractFrameworkTreeElementAction<Framework> {

	public static final String CONFIG_EDITOR_DESCR = "config_editor.png";

	private final Framework framework;

	/** The name of the add-on file. */
	private final String addonName;

	/** A list of the names of add-on properties files. */
	private String[] addonPropsFiles;

	private ExtVMManager vmManager;

	/** Whether the last call to writeConfigurable stored the file on the framework. */
	private boolean lastWriteDone;

	public CreateAddonsAction(
		ISelectionProvider aProvider,
		Framework aFramework,
		ExtVMManager aVMManager,
		String aAddonName,
		String[] aCommonPropFiles) {

		super(false, Framework.class, aProvider, aAddonName);

		framework = aFramework;

		addonName = aAddonName;
		addonPropsFiles = aCommonPropFiles;
		vmManager = aVMManager;

		// A null add-on name means only properties files are created, which selects the other
		// label.
		updateActionText();
	}

	/** 
	 * Updates the action's text basing on whether an add-on descriptor file should be created.
	 */
	public void updateActionText() {
		setText(addonName != null ? NLSMessages.OSGI_Ext_Add_Addons : NLSMessages.OSGI_Ext_Add_AddonFile);
	}

	/** {@inheritDoc} */
	protected void execute(Framework fw) {
		InputStream configData = null;
		try {
			// The descriptor is written before it is enabled, so it already exists on the
			// framework when enabling.
			if (addonName != null) {
				configData = getDefaultContents(addonName);
				writeConfigurable(addonName, configData);
				if (lastWriteDone)
					vmManager.setAddonEnabled(addonName, true, null);
			}
			// Properties files are added even when no descriptor was requested.
			addAddonPropsFiles();
		} catch (Exception e) {
			// addonName may be null here when only properties files failed.
			IStatus errStatus = Util.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.OSGI_Ext_Read_Config_Error, addonName), e);
			Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Add_Addons_Error);
		} finally {
			// writeConfigurable also closes this stream in its own finally block.
			FileUtils.close(new Closeable[] { configData });
		}
	}

	/**
	 * Loads the default contents of 'fileName'.
	 * 
	 * @param fileName the name of the configurable
	 * 
	 * @return the input stream containing the default contents of the config file
	 */
	private static InputStream getDefaultContents(String fileName) {
		try {
			// Default contents ship inside the plug-in, e.g. "addon.ini" loads
			// "resources/addon.ini".
			return FrameworkPlugin.getResourceStream(new Path("resources/" + fileName));
		} catch (IOException e) {
			FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
		}
		// On an IOException the configurable is still written, but with empty contents.
		return new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Adds the add-on properties files if they haven't been added.
	 * 
	 * @throws IAgentException is thrown if an error occurs during retrieving the list of available configurables
	 */
	private void addAddonPropsFiles() throws IAgentException {
		// The list is re-read so that files created since the menu was built are not overwritten.
		List configs = vmManager.listConfigurables(null);
		if (addonPropsFiles != null) {
			boolean allWritten = true;
			for (String propFile : addonPropsFiles) {
				if (!configs.contains(propFile)) {
					InputStream stream = getDefaultContents(propFile);
					writeConfigurable(propFile, stream);
					allWritten &= lastWriteDone;
				}
			}
			// Cleared once all are written, so that running the action again does not write the
			// properties files a second time.
			if (allWritten)
				addonPropsFiles = null;
		}
	}

	/**
	 * Writes the given data as configurable 'fileName' to the OSGi Framework and opens it in an editor.
	 * 
	 * @param fileName the name of the configurable file
	 * @param stream the data bytes
	 */
	private void writeConfigurable(String fileName, InputStream stream) {
		InputStream readStream = null;
		lastWriteDone = false;
		try {
			DeviceConnector connector = framework.getConnector();
			if (connector == null) {
				throw Util.newException(IStatus.ERROR, NLSMessages.OSGI_Ext_Error_Connection_Closed, null);
			}
			// Replaces the constructor's manager with the current connector's one. execute then
			// enables the add-on through this refreshed manager.
			vmManager = (ExtVMManager) framework.getConnector().getManager(ExtVMManager.class.getName());
			if (vmManager == null) {
				throw Util.newException(IStatus.ERROR, NLS.bind(
					NLSMessages.OSGI_Ext_Write_Config_Connection_Error,
					new String[] { framework.getName(), fileName }), null);
			}

			vmManager.writeConfigurable(fileName, stream, null);
			lastWriteDone = true;

			// Reads back what the framework stored, so the editor shows the remote contents rather
			// than the local defaults.
			readStream = vmManager.readConfigurable(fileName, null);

			openConfigEditor(fileName, readStream);

		} catch (IAgentException e) {
			IStatus errStatus = Util.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.OSGI_Ext_Write_Config_Error,
				new String[] { framework.getName(), fileName }), e);
			Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Add_Addons_Error);

		} catch (PartInitException e) {
			IStatus errStatus = Util.newStatus(IStatus.ERROR, e.getMessage(), e);
			Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Add_Addons_Error);
		} catch (CoreException e) {
			IStatus errStatus = Util.newStatus(IStatus.ERROR, e.getMessage(), e);
			Util.showMessageDialog(errStatus, NLSMessages.OSGI_Ext_Add_Addons_Error);
		} finally {
			// Both streams are closed here on success and on every handled error.
			FileUtils.close(new Closeable[] { stream });
			FileUtils.close(new Closeable[] { readStream });
		}
	}

	/**
	 * Opens a new PRS/TXT editor and loads the selected configurable's contents in an edit area.
	 * 
	 * @param fileName the file name to create the editor for
	 * @param configData the data as an input stream
	 * 
	 * @throws CoreException if the editor could not be created or the connection is closed
	 */
	private void openConfigEditor(String fileName, InputStream configData) throws CoreException {
		IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IWorkbenchPage page = ww.getActivePage();
		// With no active page nothing is opened and no error is reported.
		if (page == null)
			return;

		String descr = NLS.bind(NLSMessages.OSGI_Ext_Edit_Config_Editor, new String[] {
			framework.getName(),
			fileName });
		DeviceConnector connector = framework.getConnector();
		if (connector == null) {
			throw Util.newException(IStatus.ERROR, NLSMessages.OSGI_Ext_Error_Connection_Closed, null);
		}
		// The editor input is keyed by framework id and file name, e.g. "fw1#addon.ini".
		String inputId = ((String) connector.getProperties().get("framework_id_key")) + "#" + fileName;

		// Names ending in "prs", such as "addon.prs", open in the PRS editor. All other names open
		// in the default text editor.
		String configEditorID = fileName.endsWith("prs")
			? "com.zalnoren.tools.osgimanagement.ext.logic.PrsEditor"
			: "org.eclipse.ui.DefaultTextEditor";

		StreamEditorInput input = new StreamEditorInput(inputId, fileName, descr, configData,
				ImageHolder.getImageDescriptor(CONFIG_EDITOR_DESCR));

		// Both editor ids are expected to yield a TextEditor. Any other editor fails this cast.
		TextEditor editor = (TextEditor) page.openEditor(input, configEditorID);

		IDocumentProvider documentProvider = editor.getDocumentProvider();
		// The document provider receives the framework and the manager from the last write.
		if (documentProvider instanceof StreamDocumentProvider) {
			((StreamDocumentProvider) documentProvider).setAllValues(framework, vmManager);
		} else if (documentProvider instanceof PrsDocumentProvider) {
			((PrsDocumentProvider) documentProvider).setAllValues(framework, vmManager);
		}
	}
}

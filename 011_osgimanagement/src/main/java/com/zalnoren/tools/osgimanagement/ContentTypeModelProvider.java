package com.zalnoren.tools.osgimanagement;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * Manages all model objects associated with a content type. In case a content type is represented within a
 * {@link org.eclipse.swt.widgets.Tree Tree} each model should have the same parent, which is the model representing a
 * {@link Framework}.
 * 
 */
public interface ContentTypeModelProvider {

	/**
	 * MIME type for {@link Bundle}.
	 */
	public static final String MIME_TYPE_BUNDLE = "bundle";

	/**
	 * This method is called when a user expands the model in the tree.
	 * 
	 * @param aFramework framework context
	 * @param progressMonitor progress monitor
	 */
	public void connect(Framework aFramework, IProgressMonitor progressMonitor);

	/**
	 * This method is called when the children of the model are no longer required. The provider should ensure that no
	 * tasks are currently running and if this is the case the task should be cancelled. If there are any listeners
	 * registered for changes, they can also be removed.
	 */
	public void disconnect();

	/**
	 * Changes the model provider to display its model in a different way.
	 * 
	 * @param viewId the id of the requested view
	 * 
	 * @return the model in the requested view
	 */
	public Model switchView(int viewId);

	/**
	 * Should return a in which a model with mime type <code>aMimeType</code> is located. The given <code>aName</code>
	 * parameter carries the necessary information to find the model in the resource.
	 * 
	 * @param aMimeType MIME type of the model in order to lookup the exact resource
	 * @param aName name of the model in order to lookup the exact resource
	 * @param gateway framework context
	 * 
	 * @return the resource for the given MIME type
	 * 
	 * @throws IAgentException if the resource can not be retrieved
	 */
	public Model getResource(String aMimeType, String aName, Framework gateway) throws IAgentException;

	/**
	 * Requests the list of supported mime types. The mime type identifies the content type of the resource.
	 * 
	 * @return the list of supported MIME types
	 */
	public String[] getSupportedMimeTypes();

}

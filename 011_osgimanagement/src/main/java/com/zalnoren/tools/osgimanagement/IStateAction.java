package com.zalnoren.tools.osgimanagement;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * 
 * This interface is used for monitoring and updating the action's state. This interface is internal and may be subject
 * to changes in the future.
 * 
 */
public interface IStateAction {

	/**
	 * After this method is called in order to inspect the current selection, the action could do anything depending on
	 * the selection. For example enable/disable, etc.
	 * 
	 * @param selection the current selection
	 */
	public void updateState(IStructuredSelection selection);

}

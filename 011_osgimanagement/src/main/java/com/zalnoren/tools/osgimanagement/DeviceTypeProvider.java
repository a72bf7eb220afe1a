package com.zalnoren.tools.osgimanagement;

import java.util.Dictionary;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;

/**
 * 
 * Provides a widget for editing device type protocol-specific configuration.
 * 
 */
public interface DeviceTypeProvider {

	/**
	 * Creates the widget and disposes it if not needed.
	 * 
	 * @param aParent - the container
	 * @param aPage - the wizard page that uses the protocol widget
	 * @return the created control
	 */
	public Control createPanel(Composite aParent, DeviceTypeProviderValidator aPage);

	/**
	 * The protocol-specific data is loaded.
	 * 
	 * @param aProperties - the data map
	 */
	public void setProperties(IMemento aProperties);

	/**
	 * Validates the data entered in the widget.
	 * 
	 * @return error message if provided data is incorrect, null otherwise
	 */
	public String validate();

	/**
	 * Loads created device type protocol-specific properties.
	 * 
	 * @param memento - XML memento for loading configuration
	 */
	public Dictionary load(IMemento memento);

	/**
	 * Stores created device type protocol-specific properties.
	 * 
	 * @param memento - XML memento for storing configuration
	 */
	public void save(IMemento memento);

	/**
	 * Returns device type's transport type.
	 * 
	 * @return transport type
	 */
	public String getTransportType();

	/**
	 * Enables/disables changing of the device type properties.
	 * 
	 * @param aEditable flag
	 */
	public void setEditable(boolean aEditable);

}

package com.zalnoren.tools.iagent.client.softcomponents;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Represents remote component. Remote components may behave differently then
 * a local components -- all operations return actual state of the remote component.
 * Each remote object is represented by a client-side wrapper which could be
 * obsolete once the object has been removed on the server-side -- all operations
 * which attempt to access the object return it's actual state and/or throw an
 * exception.
 */
public interface RemoteComponent {
    /**
     * Returns the component unique identification.
     *
     * @return component unique identification.
     */
    public String getId();

    /**
     * Returns the string that identifies the software components' type.
     *
     * @return the component type.
     */
    public String getType();

    /**
     * Returns the human readable name of the component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return  component's name.
     */
    public String getName() throws IAgentException, RemoteComponentException;

    /**
     * Returns the version of the component. Component versions are used to
     * distinguish different implementation from the same vendor. It may be used
     * when updating components to identify the correct update.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return  component's executable image version.
     */
    public String getVersion() throws IAgentException, RemoteComponentException;

    /**
     * Returns component's manufacturer name. The vendor name is EL-language
     * string identifying the supplier of the component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return  the name of the component vendor.
     */
    public String getVendor() throws IAgentException, RemoteComponentException;

    /**
     * Returns the description of the component. The description is human
     * readable EL-language string representing the functionality of the
     * component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return  the description string or <code>null</code> if no description
     *          exists for component.
     */
    public String getDescription() throws IAgentException, RemoteComponentException;

    /**
     * Returns the properties of the component - implementation dependent.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return component's properties or <code>null</code> if these properties
     * are not set.
     */
    public Dictionary getProperties() throws IAgentException, RemoteComponentException;

    /**
     * Returns whether this component is enabled.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return <code>true</code> if this component is enabled, <code>false</code> otherwise.
     */
    public boolean isEnabled() throws IAgentException, RemoteComponentException;

    /**
     * Enables/Disables this component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param enable <code>true</code> if the component should be enabled, <code>false</code>
     * otherwise.
     */
    public void setEnabled(boolean enable) throws IAgentException, RemoteComponentException;

    /**
     * Returns the components that reference this component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param referenceType Reference type which should be supported.
     * @param filter matching conditions for the returned references.
     * @return References to this component, or null if none do.
     */
    public RemoteComponent[] getIncomingReferences(String referenceType, Dictionary filter)
                                                   throws IAgentException, RemoteComponentException;

    /**
     * Returns the components that are referenced from this component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param referenceType Reference type which should be supported.
     * @param filter matching conditions for the returned references.
     * @return References from this component, or null if none do.
     */
    public RemoteComponent[] getOutgoingReferences(String referenceType, Dictionary filter)
                                                    throws IAgentException, RemoteComponentException;

    /**
     * Updates this remote component. Updating component while specifying remote
     * update location is useful when identical components (but in different
     * version) are stored on the server-side. In this case the component version
     * will be used to identify the component to be updated.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param props Properties which could be used to specify, how the update needs
     * to be performed (optional property "component.version" similar to the
     * one provided when installing).
     * @param location An implementation specific location string
     * (Identifically like the location string in the installComponent() method),
     * empty string means to use the last known location.
     * @return instance of the updated component - this method does not change
     * current component instance state
     */
    public RemoteComponent update(Dictionary props, String location)
                                   throws IAgentException, RemoteComponentException;

    /**
     * Updates the remote component. Updating component using a local stream is
     * useful when fresh (and often newer) components are stored on the client
     * side. In this case the component versions could be used to identify if the
     * component should be updated.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param props Properties which could be used to specify, how the update needs to
     * be performed (optional property "component.version" similar to the one
     * provided when installing).
     * @param in The local stream from which the implementation details could
     * be read (the stream should be closed by the sender).
     * @return instance of the updated component - this method does not change
     * current component instance state
     */
    public RemoteComponent update(Dictionary props, InputStream in)
                                   throws IAgentException, RemoteComponentException;

    /**
     * Activates the component.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param params Parameters which could be used to tune the activation process
     * @return Remote component instance. The instance may be deactivated using its deactivate()
     * method.
     */
    public RemoteComponentInstance activate(Dictionary params)
                                            throws IAgentException, RemoteComponentException;

    /**
     * Returns the remote component instances which represent the activated
     * component instances.
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @return Array containing all component instances, null if none have been
     * started.
     */
    public RemoteComponentInstance[] getComponentInstances()
                                                     throws IAgentException, RemoteComponentException;

    /**
     * Removes the component from the platform (uninstall it).
     *
     * <p>
     * Note that this method may throw an exception if the remote component has
     * been uninstalled or is currently deactivated.
     *
     * @param params Parameters which could be used to tune the uninstallation process
     * (not mandatory).
     */
    public void uninstall(Dictionary params) throws IAgentException, RemoteComponentException;
}

package com.zalnoren.tools.iagent.client.softcomponents;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Manages the client side representation of a software components integrated into the
 * Core Platform. This may include creating  and destroying local wrapper instances
 * of remote components. Also, a manager is used to create remote component
 * instances.
 */
public interface SoftwareComponentsManager  {
    /**
     * Returns the types of the supported component types available on the remote
     * Core Platform.
     *
     * @return String array with all available component types, empty array if there
     * are no supported component types or
     * <code>null</code> if a problem has been occurred. Implementations are
     * recommended not to return null values.
     */
    public String[] getSupportedTypes()
                                      throws IAgentException, RemoteComponentException;

    /**
     * Returns the identification strings of the components of the given type
     * available in the Core Platform.
     *
     * @param type the type of the requested component.
     * @return ID array with all available component IDs, empty array if there are no
     * components or <code>null</code> if a problem has been occurred.
     * Implementations are recommended not to return null values.
     */
    public String[] getComponentIDs(String type)
                                    throws IAgentException, RemoteComponentException;

    /**
     * Returns the wrapper of the remote component with the specified type
     * and ID. If the remote component does not exist,
     * <code>null</code> is returned.
     *
     * @param type the type of the requested component
     * @param componentId component ID.
     * @return RemoteComponent instance or <code>null</code> if component with the specified
     * <code>id</code> doesn't exist.
     */
    public RemoteComponent getComponent(String type, String componentId)
                                         throws IAgentException, RemoteComponentException;

    /**
     * Returns the wrapper of the remote components with the specified type.
     *
     * @param type the type of the requested components.
     * @return array of RemoteComponent instances or empty array if no such components exist.
     * Implementations are recommended not to return null values. <code>null</code> is
     * returned if a problem has been occurred.
     */
    public RemoteComponent[] getComponents(String type)
                                           throws IAgentException, RemoteComponentException;

    /**
     * Registers a component on the platform - its implementation as bytecode or
     * other implementation data will be added into the locations where components
     * are handled permanently or temporary (depends on the concrete platform and
     * on the concrete component type)
     *
     * @param type the type of the component.
     * @param location An implementation specific location string
     * which specifies where the implementation details of a platform software
     * component which needs to be installed are located. Could be an URL, a file,
     * an entry in the filessystem on the Core Platform ... - depending on the
     * implementation of the platform integration layer.
     * @param props Properties which could be used to tune the process of component
     * installation - implementation specific details concerning the platform
     * software. Refer to the concrete platform platform documentation for more
     * details on the supported prperties.
     * @return RemoteComponent, representing the installed component on success or null
     * if a problem has occurred.
     */
    public RemoteComponent installComponent(String type, String location,
                                             Dictionary props)
                                             throws IAgentException, RemoteComponentException;

    /**
     * Registers a component on the platform - its implementation as binary code or
     * other implementation data will be added into the locations where components
     * are handled permanently or temporary (depends on the concrete platform and
     * on the concrete component type)
     *
     * @param type the type of the component.
     * @param in component's input stream - relevant data will be read from the
     * stream until its end. The stream will not be closed by this method.
     * @param props Properties which could be used to tune the process of component
     * installation - implementation specific details concerning the platform
     * software. Refer to the concrete platform platform documentation for more
     * details on the supported prperties.
     * @return RemoteComponent, representing the installed component on success or null
     * if a problem has occurred.
     */
    public RemoteComponent installComponent(String type, InputStream in,
                                             Dictionary props)
                                             throws IAgentException, RemoteComponentException;

    /**
     * Registers a component listener.
     *
     * @param cl The listener to be registered.
     */
    public void addRemoteComponentListener(RemoteComponentListener cl) throws IAgentException;

    /**
     * Removes a component listener.
     *
     * @param cl The listener to be removed.
     */
    public void removeRemoteComponentListener(RemoteComponentListener cl)
                                               throws IAgentException;
}

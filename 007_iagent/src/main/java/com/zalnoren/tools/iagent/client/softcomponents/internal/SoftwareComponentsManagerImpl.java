/*
 * Client-side implementation of the software components manager: each query or install forwards
 * its arguments to a remote admin object through a named MethodSignature call and interprets the
 * single Object it gets back. A null result means nothing was found, an Error instance means the
 * agent failed and is turned into a RemoteComponentException, and anything else is the payload,
 * cast to String, String[] or Dictionary and wrapped in RemoteComponentImpl objects bound to this
 * manager. Remote events arrive as property dictionaries in remoteEvent, become
 * RemoteComponentEvent objects and are passed to every registered listener. processError is
 * package-visible so component instances can share the same error mapping.
 */
package com.zalnoren.tools.iagent.client.softcomponents.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentEvent;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentListener;
import com.zalnoren.tools.iagent.client.softcomponents.SoftwareComponentsManager;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.EventListener;

/**
 * Implements {@link SoftwareComponentsManager}.
 *
 */
public final class SoftwareComponentsManagerImpl extends AbstractManager
                                                 implements SoftwareComponentsManager {

    /**
     * Keys read from an incoming event dictionary in remoteEvent; the type and id keys hold the
     * same strings as PROP_COMPONENT_TYPE and PROP_COMPONENT_ID.
     */
    private static final String EVENT_TYPE_KEY           = "type";
    private static final String EVENT_COMPONENT_TYPE_KEY = "component.software.type";
    private static final String EVENT_COMPONENT_ID_KEY   = "component.id";

    /**
     * Agent-side error codes that processError maps onto the public RemoteComponentException
     * codes; any other code passes through unchanged.
     */
    private static final int ERROR_COMPONENT_UNINSTALLED = -9500;
    private static final int ERROR_COMPONENT_DEACTIVATED = -9501;
    private static final int ERROR_COMPONENT_UNKNOWN     = -9599;

    /** String containing the name of the properties containing component type */
    static final String PROP_COMPONENT_TYPE = "component.software.type";

    /** String containing the name of the properties containing component id */
    static final String PROP_COMPONENT_ID = "component.id";

    /**
     * Each signature pairs a remote method name with its parameter types; the two installComponent
     * entries share a name and differ only in whether the second argument is an InputStream or a
     * location String.
     */
    private static final MethodSignature METHOD_GET_SUPPORTED_TYPES = new MethodSignature(
        "getSupportedTypes");

    private static final MethodSignature METHOD_GET_COMPONENT_IDS = new MethodSignature(
        "getComponentIDs", String.class);

    private static final MethodSignature METHOD_GET_COMPONENTS = new MethodSignature("getComponents",
        String.class);

    private static final MethodSignature METHOD_GET_COMPONENT = new MethodSignature("getComponent",
        new Class[] {String.class, String.class});

    private static final MethodSignature METHOD_INSTALL_COMPONENT = new MethodSignature(
        "installComponent", new Class[] {String.class, InputStream.class,
                                         Dictionary.class});

    private static final MethodSignature METHOD_INSTALL_COMPONENT_URL = new MethodSignature(
        "installComponent", new Class[] {String.class, String.class,
                                         Dictionary.class});

    public SoftwareComponentsManagerImpl() {
        super("com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin",
              "software_component_event");
    }

    public String[] getSupportedTypes() throws IAgentException, RemoteComponentException {
        Object err = METHOD_GET_SUPPORTED_TYPES.call(getRemoteAdmin());
        // A null reply means no supported types and is returned as an empty array rather than
        // null.
        if (err == null) {
            return new String[0];
        }

        // Unlike the other queries, an Error here is wrapped directly, so the exception keeps the
        // agent's own code and message instead of going through processError.
        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this,
                    "[getSupportedTypes] Getting supported types failed: " + error);
            throw new RemoteComponentException(error);
        }

        return (String[]) err;
    }

    public String[] getComponentIDs(String softType) throws IAgentException, RemoteComponentException {
        if (softType == null) {
            throw new NullPointerException("Non-null type expected");
        }

        // Null means no components of this type and yields an empty array; an Error goes through
        // processError, which always throws, so the null return after it is only there for the
        // compiler.
        Object err = METHOD_GET_COMPONENT_IDS.call(getRemoteAdmin(), softType);
        if (err == null) {
            return new String[0];
        }

        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this, "[getComponentIDs] Get component IDs failed: " + error);
            processError(error);
            return null;
        }

        return (String[]) err;
    }

    public RemoteComponent getComponent(String softType, String compID) throws IAgentException, RemoteComponentException {
        if (softType == null) {
            throw new NullPointerException("Non-null component type expected");
        }

        if (compID == null) {
            throw new NullPointerException("Non-null componentId expected");
        }

        Object err = METHOD_GET_COMPONENT.call(getRemoteAdmin(), new Object[] {
            softType, compID});
        if (err == null) {
            return null;
        }

        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this, "[getComponent] Get component of type " + softType +
                                  " with id " + compID + " failed: " + error);
            processError(error);
            return null;
        }

        // The reply is the component id as a String; the wrapper keeps the caller's type with it.
        return new RemoteComponentImpl(this, softType, (String) err);
    }

    public RemoteComponent[] getComponents(String softType) throws IAgentException, RemoteComponentException {
        if (softType == null) {
            throw new NullPointerException("Non-null component type expected");
        }

        Object err = METHOD_GET_COMPONENTS.call(getRemoteAdmin(), softType);
        if (err == null) {
            return new RemoteComponent[0];
        }

        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this, "[getComponents] Get components of type " + softType +
                                  " failed: " + error);
            processError(error);
            return null;
        }

        // One wrapper is built per returned id, in the agent's order, all with the requested type;
        // for ids {"a","b"} the result holds two wrappers with ids a and b.
        String[] ids = (String[]) err;
        RemoteComponent[] res = new RemoteComponent[ids.length];

        for (int i = 0; i < ids.length; i++) {
            res[i] = new RemoteComponentImpl(this, softType, ids[i]);
        }
        return res;
    }

    public RemoteComponent installComponent(String softType, String location,
                                             Dictionary props) throws IAgentException, RemoteComponentException {
        if (location == null) {
            throw new NullPointerException("Non-null url expected");
        }

        Object err = METHOD_INSTALL_COMPONENT_URL.call(getRemoteAdmin(), new Object[] {
            softType, location, props});
        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this, "[installComponent] Installation failed: " + error);
            processError(error);
            return null;
        }

        // The agent replies with a Dictionary describing the installed component; type and id are
        // read from it under PROP_COMPONENT_TYPE and PROP_COMPONENT_ID, so the wrapper's type
        // comes from the agent rather than from softType.
        Dictionary resultProps = (Dictionary) err;
        String type = (String) resultProps.get(PROP_COMPONENT_TYPE);
        String id = (String) resultProps.get(PROP_COMPONENT_ID);
        return new RemoteComponentImpl(this, type, id);
    }

    public RemoteComponent installComponent(String softType, InputStream in,
                                             Dictionary props) throws IAgentException, RemoteComponentException {
        if (in == null) {
            throw new NullPointerException("Non-null InputStream expected");
        }

        // Same as the location variant, but the stream itself is passed as the second remote
        // argument; this method itself does not close it.
        Object err = METHOD_INSTALL_COMPONENT.call(getRemoteAdmin(), new Object[] {
            softType, in, props});
        if (err instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) err;
            DebugUtils.info(this, "[installComponent] Installation failed: " + error);
            processError(error);
            return null;
        }

        Dictionary resultProps = (Dictionary) err;
        String type = (String) resultProps.get(PROP_COMPONENT_TYPE);
        String id = (String) resultProps.get(PROP_COMPONENT_ID);
        return new RemoteComponentImpl(this, type, id);
    }


    /**
     * Listeners are kept in the base class's registry; fireComponentEvent later reads them back
     * through getEventListeners.
     */
    public void addRemoteComponentListener(RemoteComponentListener cl) throws IAgentException {
        addRemoteEventListener(cl);
    }

    public void removeRemoteComponentListener(RemoteComponentListener cl) throws IAgentException {
        removeRemoteEventListener(cl);
    }

    protected void remoteEvent(Dictionary props) {
        // The dictionary must hold an Integer under "type"; it becomes the event code as is, so
        // codes outside 1 to 7 still reach listeners and print as UNKNOWN.
        int type = ((Integer) props.get(EVENT_TYPE_KEY)).intValue();
        String componentType = (String) props.get(EVENT_COMPONENT_TYPE_KEY);
        String componentID = (String) props.get(EVENT_COMPONENT_ID_KEY);

        RemoteComponentEvent evt = new RemoteComponentEvent(type, componentType,
                                                            componentID);

        fireComponentEvent(evt);
    }

    /**
     * Turns an agent Error into an exception and never returns normally. For example, code -9500
     * with message x becomes ERROR_COMPONENT_UNINSTALLED (2) with message "Remote component has
     * been uninstalled: x", while an unlisted code keeps its own code and message through the
     * Error-based constructor.
     */
    static void processError(com.zalnoren.tools.iagent.Error err) throws IAgentException, RemoteComponentException {
        switch (err.getCode()) {
            case ERROR_COMPONENT_DEACTIVATED:
                throw new RemoteComponentException(RemoteComponentException.ERROR_COMPONENT_DEACTIVATED,
                    "Remote component has been deactivated: " + err.getMessage());

            case ERROR_COMPONENT_UNINSTALLED:
                throw new RemoteComponentException(RemoteComponentException.ERROR_COMPONENT_UNINSTALLED,
                    "Remote component has been uninstalled: " + err.getMessage());

            case ERROR_COMPONENT_UNKNOWN:
                throw new RemoteComponentException(RemoteComponentException.ERROR_UNKNOWN,
                    err.getMessage());

            default:
                throw new RemoteComponentException(err);
        }
    }

    private void fireComponentEvent(RemoteComponentEvent event) {
        DebugUtils.debug(this, "[fireComponentEvent] >>> " + event);

        // A null listener array means nothing is registered, so the event is dropped after the
        // debug log.
        EventListener[] listeners = getEventListeners();
        if (listeners == null) {
            return;
        }

        // Call all component listeners
        for (int i = 0; i < listeners.length; i++) {
            // Each listener runs in its own try block, so a listener that throws, or one that is
            // not a RemoteComponentListener and fails the cast, is logged and skipped while the
            // rest still get the event.
            try {
                RemoteComponentListener listener = (RemoteComponentListener) listeners[i];
                listener.remoteComponentChanged(event);
            }
            catch (Throwable t) {
                DebugUtils.info(this, "[fireComponentEvent] Failed to deliver event to "
                                      + listeners[i], t);
            }
        }
    }
}

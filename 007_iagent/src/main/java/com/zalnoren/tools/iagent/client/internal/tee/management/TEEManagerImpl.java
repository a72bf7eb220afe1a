/*
 * Client-side handle for a remote TEE admin object on the device. sendFile and execute fetch the
 * remote admin, call it through fixed method signatures, and turn an Error result into an
 * IAgentException. Listener registration goes to the base manager. remoteEvent turns an incoming
 * property dictionary into an event type plus payload. fireTeeEvent then wraps these in one
 * RemoteTeeEvent and hands it to each registered listener.
 */
package com.zalnoren.tools.iagent.client.internal.tee.management;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.client.tee.management.RemoteTeeEvent;
import com.zalnoren.tools.iagent.client.tee.management.RemoteTeeListener;
import com.zalnoren.tools.iagent.client.tee.management.TEEManager;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Map;

public final class TEEManagerImpl extends AbstractManager implements TEEManager {

    /** 
     * Event type key.
     */
    private static final String EVENT_TYPE_KEY = "remote_tee_event_type";

    /**
     * Remote method signature for method sendFile(InputStream, String). 
     */
    private static final MethodSignature SEND_FILE = new MethodSignature("sendFile", new Class[] {
        InputStream.class,
        String.class});

    /**
     * Remote method signature for method execute(String, Dictionary). 
     */
    private static final MethodSignature EXECUTE = new MethodSignature("execute", new Class[] {
        String.class,
        Dictionary.class});

    /**
     * Constructs a default instance of TEEManagerImpl. 
     */
    public TEEManagerImpl() {
        super("com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin", "remote_tee_event");
    }

    /* ------------------ Listeners Management ----------------------- */

    /**
     * @see com.zalnoren.tools.iagent.client.tee.management.TEEManager
     *      #addTeeListener(RemoteTeeListener)
     */
    public void addTeeListener(RemoteTeeListener l) throws IAgentException {
        addRemoteEventListener(l);
    }

    /**
     * @see com.zalnoren.tools.iagent.client.tee.management.TEEManager
     *      #removeTeeListener(RemoteTeeListener)
     */
    public void removeTeeListener(RemoteTeeListener l) throws IAgentException {
        removeRemoteEventListener(l);
    }

    /* ------------------ Remote Operations ----------------------- */

    /**
     * @see com.zalnoren.tools.iagent.client.tee.management.TEEManager
     *      #sendFile(InputStream, String)
     */
    public String sendFile(InputStream is, String ext) throws IAgentException {
        RemoteObject remoteTeeAdmin = this.getRemoteAdmin();
        // The argument array must match SEND_FILE's parameter order, stream first and then
        // extension.
        Object result = SEND_FILE.call(remoteTeeAdmin, new Object[] {is, ext});

        // The remote side reports failure as a returned Error value rather than a thrown
        // exception, so it is wrapped here for the caller.
        if (result instanceof Error) {
            throw new IAgentException(((Error)result));
        }
         
        // Any non-Error result is taken to be a String; a result of any other type fails with
        // ClassCastException.
        return (String)result;
    }

    /**
     * @see com.zalnoren.tools.iagent.client.tee.management.TEEManager#execute(
     *      java.lang.String, java.util.Dictionary)
     */
    public void execute(String path, Dictionary prop)
        throws IAgentException {
        RemoteObject remoteTeeAdmin = this.getRemoteAdmin();
        Object result = EXECUTE.call(remoteTeeAdmin, new Object[] {path, prop});

        // execute has no return value, so only an Error result matters and any other result is
        // discarded.
        if (result instanceof Error) {
            throw new IAgentException(((Error)result));
        }
    }

    // Listeners
    protected void remoteEvent(Dictionary props) {
        // The type entry must be present and an Integer; otherwise this throws
        // NullPointerException or ClassCastException before any listener is called.
        int type = ((Integer)props.get(EVENT_TYPE_KEY)).intValue();
        
        Map properties = new Hashtable();
        
        for(Enumeration e = props.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // The type entry is dropped so listeners see only payload properties; for example
            // {remote_tee_event_type=3, a=1} yields type 3 with properties {a=1}.
            if(EVENT_TYPE_KEY.equals(key)) {
                continue;
            }
            properties.put(key, props.get(key));
        }

        fireTeeEvent(type, properties);
    }

    /**
     * Dispatches event to remote tee event listeners.
     * 
     * @param type event type.
     * @param properties event properties.
     */
    private void fireTeeEvent(int type, Map properties) {
        EventListener[] listeners = getEventListeners();
        // A null array means there is nothing to notify, so no event object is built.
        if (listeners == null) {
            return;
        }
        // One event instance is shared by all listeners in this dispatch.
        RemoteTeeEvent event = new RemoteTeeEvent(type,
            connectorSpi.getDeviceConnector(), properties);
        for (int i = 0; i < listeners.length; i++) {
            RemoteTeeListener l = (RemoteTeeListener)listeners[i];
            try {
                // Each listener's failure is caught and logged, so a throwing listener does not
                // stop delivery to the listeners after it.
                l.onTeeEvent(event);
            }
            catch (Throwable t) {
                DebugUtils
                    .error(this, "[fireTeeEvent] Failed to deliver event to "
                        + l, t);
            }
        }
    }
}

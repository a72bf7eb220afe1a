/*
 * Forwards file transfer and command execution to a remote admin object and delivers its events to
 * local listeners. sendFile and execute each make one remote call and turn an Error result into
 * IAgentException. Listeners are registered through the superclass. Incoming event properties
 * arrive at remoteEvent, which separates the integer type entry, copies the remaining entries into
 * a detail map and sends a single RemoteTeeEvent to every registered listener.
 */
package com.zalnoren.tools.iagent.ext.internal.tee.management;

import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.tee.management.RemoteTeeEvent;
import com.zalnoren.tools.iagent.ext.tee.management.RemoteTeeListener;
import com.zalnoren.tools.iagent.ext.tee.management.TEEManager;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.spi.AbstractManager;
import com.zalnoren.tools.iagent.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Map;

/**
 * {@link TEEManager} implementation.
 *
 */
public final class TEEManagerImpl extends AbstractManager implements TEEManager {
	/**
	 * This key names the Integer entry in incoming event properties that carries the event type;
	 * that entry is left out of the details given to listeners.
	 */
	private static final String EVENT_TYPE_KEY = "remote_tee_event_type";

	private static final MethodSignature SEND_FILE  = new MethodSignature("sendFile", new Class[]{InputStream.class, String.class});
    private static final MethodSignature EXECUTE = new MethodSignature("execute", new Class[]{String.class, Dictionary.class});
    
    /**
     * Constructs a <code>TEEManagerImpl</code> object.
     */
    public TEEManagerImpl() {
	super("com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin", "remote_tee_event");
    }
    
    /**
     * {@inheritDoc}
     */
    public void addTeeListener(RemoteTeeListener listener) throws IAgentException{
	addRemoteEventListener(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    public void removeTeeListener(RemoteTeeListener listener) throws IAgentException {
	removeRemoteEventListener(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    public String sendFile(InputStream data, String extension) throws IAgentException {
	RemoteObject remoteTeeAdmin = getRemoteAdmin();
	Object result = SEND_FILE.call(remoteTeeAdmin, new Object[]{data, extension});

	if (result instanceof com.zalnoren.tools.iagent.Error) {
	    throw new IAgentException((com.zalnoren.tools.iagent.Error)result);
	}
	
	// A non-error result is cast to String, so the remote side must return a String here.
	return (String)result;
    }
    
    /**
     * {@inheritDoc}
     */
    public void execute(String name, Dictionary env) throws IAgentException{
	RemoteObject remoteTeeAdmin = getRemoteAdmin();
        // env is sent as given, and nothing is returned on success.
        Object result = EXECUTE.call(remoteTeeAdmin, new Object[]{name, env});

        if (result instanceof com.zalnoren.tools.iagent.Error) {
    	    throw new IAgentException((com.zalnoren.tools.iagent.Error)result);
        }       
    }
    
   
    /**
     * {@inheritDoc}
     */
    protected void remoteEvent(Dictionary eventProps) {
	// The properties must hold an Integer under the type key. A missing entry throws
	// NullPointerException and another type throws ClassCastException, both before any listener is
	// notified.
	int type = ((Integer)eventProps.get(EVENT_TYPE_KEY)).intValue();
	// A fresh map is used so that listeners never see the type key. For example, properties
	// {remote_tee_event_type=2, path=x} give type 2 and details {path=x}.
	Map details = new Hashtable();

	// extract the event details
	for (Enumeration en = eventProps.keys(); en.hasMoreElements();) {
	    Object key = en.nextElement();
            if (EVENT_TYPE_KEY.equals(key)) {
        	continue;
            }
            details.put(key, eventProps.get(key));	    
	}
	
	fireTeeEvent(type, details);
    }
    
    /**
     * Fires a tee event to all listeners of the current session.
     * 
     * @param type the event type
     * @param details the event details
     */
    private void fireTeeEvent(int type, Map details) {
	EventListener[] listeners = getEventListeners();
	// With no registered listeners, no event object is built.
	if (listeners == null) {
	    return;
	}
	
        // One event instance is shared by all listeners, so every listener sees the same details
        // map.
        RemoteTeeEvent event =
            new RemoteTeeEvent(type, connectorSpi.getDeviceConnector(), details);
        for (int i = 0, length = listeners.length; i < length; ++i) {
            RemoteTeeListener listener = (RemoteTeeListener) listeners[i];
            try {
                listener.onTeeEvent(event);
            } catch (Throwable t) {
        	DebugUtils.error(this, new StringBuffer("[fireTeeEvent] Failed to deliver event to ")
        		.append(listener).toString(), t);
            }
        }
    }
}

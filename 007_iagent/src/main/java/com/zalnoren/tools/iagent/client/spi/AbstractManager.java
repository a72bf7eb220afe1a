package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.pmp.EventListener;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

/**
 * Base of the managers a DeviceConnector hands out: each works through one admin object of the
 * agent and may receive one type of the device's events, which it subscribes to while it has
 * listeners.
 */
public abstract class AbstractManager implements EventListener {

  protected DeviceConnectorSpi connectorSpi;

  private final String adminClass;
  private final String eventType;
  private final List<java.util.EventListener> listeners = new ArrayList<java.util.EventListener>();

  public AbstractManager(String adminClass) {
    this(adminClass, null);
  }

  public AbstractManager(String adminClass, String eventType) {
    this.adminClass = adminClass;
    this.eventType = eventType;
  }

  public void init(DeviceConnectorSpi connectorSpi) {
    this.connectorSpi = connectorSpi;
  }

  /**
   * @throws IAgentException -5007 if the connection is closed, -5010 if the device has no such admin
   */
  public RemoteObject getRemoteAdmin() throws IAgentException {
    PMPConnection connection = getPMPConnection();
    if (connection == null) {
      throw new IAgentException("The connection has been closed!", -5007); //$NON-NLS-1$
    }
    return connection.getRemoteAdmin(adminClass);
  }

  /**
   * @return the open PMP connection, or <code>null</code>
   */
  protected PMPConnection getPMPConnection() throws IAgentException {
    AbstractConnection connection = connectorSpi.getConnectionManager().getActiveConnection(PMPConnection.CONNECTION_TYPE);
    return connection != null && connection.isConnected() ? (PMPConnection) connection : null;
  }

  protected void addRemoteEventListener(java.util.EventListener listener) throws IAgentException {
    synchronized (listeners) {
      if (listeners.contains(listener)) {
        return;
      }
      if (listeners.isEmpty() && eventType != null) {
        PMPConnection connection = getPMPConnection();
        if (connection == null) {
          throw new IAgentException("The connection has been closed!", -5007); //$NON-NLS-1$
        }
        connection.addEventListener(this, new String[] {eventType});
      }
      listeners.add(listener);
    }
  }

  protected void removeRemoteEventListener(java.util.EventListener listener) throws IAgentException {
    synchronized (listeners) {
      if (listeners.remove(listener) && listeners.isEmpty()) {
        unsubscribe();
      }
    }
  }

  /**
   * @return the listeners, or <code>null</code> if there are none
   */
  protected java.util.EventListener[] getEventListeners() {
    synchronized (listeners) {
      return listeners.isEmpty() ? null : listeners.toArray(new java.util.EventListener[listeners.size()]);
    }
  }

  /**
   * Called with each event of the manager's type.
   */
  protected void remoteEvent(Dictionary event) {
  }

  public void event(Object event, String evType) {
    remoteEvent((Dictionary) event);
  }

  /**
   * Unsubscribes and forgets the listeners; the DeviceConnector calls it when it closes.
   */
  public void dispose() {
    synchronized (listeners) {
      if (!listeners.isEmpty()) {
        listeners.clear();
        try {
          unsubscribe();
        } catch (IAgentException e) {
          DebugUtils.debug(this, "Failed to unsubscribe " + eventType, e); //$NON-NLS-1$
        }
      }
    }
  }

  private void unsubscribe() throws IAgentException {
    PMPConnection connection = eventType != null ? getPMPConnection() : null;
    if (connection != null) {
      connection.removeEventListener(this, new String[] {eventType});
    }
  }

}

// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the agent's ext.remoteconfig.rpc.RemoteServerAdmin (OMA-DM management servers):
 * keeps the servers by "$key", which of them the device is connected to, and sends
 * "remote_server_event" events ({"server.id": $key, "type": 1 added, 2 updated, 4 removed,
 * 8 connected, 16 disconnected}). The device id is the framework's UUID.
 */
final class ServerAdmin {

  /** ManagementServerException.ERROR_NO_SUCH_SERVER */
  private static final int NO_SUCH_SERVER = 2;
  /** ManagementServerException.ERROR_UNKNOWN_ERROR */
  private static final int UNKNOWN_ERROR = 1;

  private final Agent agent;
  private final String deviceId;
  private final Map<String, Hashtable<String, Object>> servers = new LinkedHashMap<String, Hashtable<String, Object>>();
  private int lastKey;
  private String connected;

  ServerAdmin(Agent agent, String deviceId) {
    this.agent = agent;
    this.deviceId = deviceId;
  }

  synchronized Hashtable[] listServers() {
    Hashtable[] list = new Hashtable[servers.size()];
    int i = 0;
    for (Hashtable<String, Object> server : servers.values()) {
      list[i++] = new Hashtable<String, Object>(server);
    }
    return list;
  }

  /**
   * @param isUniqueId true to look the server up by its "$key", false by its "server.id"
   */
  synchronized Hashtable<String, Object> getServer(String id, boolean isUniqueId) {
    for (Hashtable<String, Object> server : servers.values()) {
      if (id != null && id.equals(server.get(isUniqueId ? "$key" : "server.id"))) { //$NON-NLS-1$ //$NON-NLS-2$
        return new Hashtable<String, Object>(server);
      }
    }
    return null;
  }

  synchronized String getCurrentConnectionServer() {
    return connected;
  }

  String getDeviceId() {
    return deviceId;
  }

  synchronized String addServer(Dictionary<String, Object> data) {
    String key = "server" + ++lastKey; //$NON-NLS-1$
    servers.put(key, copy(data, key));
    changed(key, 1);
    return key;
  }

  synchronized void updateServer(Dictionary<String, Object> data) {
    String key = server(data.get("$key")); //$NON-NLS-1$
    servers.put(key, copy(data, key));
    changed(key, 2);
  }

  synchronized void removeServer(Object key) {
    servers.remove(server(key));
    if (key.equals(connected)) {
      connected = null;
    }
    changed((String) key, 4);
  }

  synchronized void connect(Object key) {
    connected = server(key);
    changed(connected, 8);
  }

  synchronized void disconnect(Object key) {
    if (connected == null || !connected.equals(server(key))) {
      throw new Agent.Failure(UNKNOWN_ERROR, "The device is not connected to " + key); //$NON-NLS-1$
    }
    connected = null;
    changed((String) key, 16);
  }

  private String server(Object key) {
    if (key == null || !servers.containsKey(key)) {
      throw new Agent.Failure(NO_SUCH_SERVER, "No such server: " + key); //$NON-NLS-1$
    }
    return (String) key;
  }

  private void changed(String key, int type) {
    agent.post("remote_server_event", Agent.table("server.id", key, "type", Integer.valueOf(type))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  private static Hashtable<String, Object> copy(Dictionary<String, Object> data, String key) {
    Hashtable<String, Object> server = new Hashtable<String, Object>();
    for (Enumeration<String> keys = data.keys(); keys.hasMoreElements();) {
      String name = keys.nextElement();
      server.put(name, data.get(name));
    }
    server.put("$key", key); //$NON-NLS-1$
    return server;
  }

}

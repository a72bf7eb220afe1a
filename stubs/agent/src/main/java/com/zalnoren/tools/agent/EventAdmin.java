// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for the agent's ext.rpc.RemoteEventAdmin: counts the handlers the clients registered
 * per topic and sends the device's events on those topics (the event type is the topic; the
 * properties hold it as "topic.key").
 */
final class EventAdmin {

  private final Agent agent;
  private final Map<String, Integer> handlers = new HashMap<String, Integer>();

  EventAdmin(Agent agent) {
    this.agent = agent;
  }

  synchronized void registerEventHandler(String topic) {
    handlers.merge(topic, Integer.valueOf(1), (a, b) -> Integer.valueOf(a.intValue() + b.intValue()));
  }

  synchronized void unregisterEventHandler(String topic) {
    handlers.computeIfPresent(topic, (t, n) -> n.intValue() > 1 ? Integer.valueOf(n.intValue() - 1) : null);
  }

  /**
   * Sends the event if some handler is registered for the topic.
   */
  void post(String topic, Hashtable<String, Object> properties) {
    synchronized (this) {
      if (!handlers.containsKey(topic)) {
        return;
      }
    }
    properties.put("topic.key", topic); //$NON-NLS-1$
    agent.post(topic, properties);
  }

}

package com.zalnoren.tools.iagent.pmp;

/**
 * Receives the events of the types it was subscribed for on a PMP connection.
 */
public interface EventListener {

  /**
   * @param event the event value (a Dictionary for all the events the device sends)
   * @param evType the event type
   */
  void event(Object event, String evType);

}

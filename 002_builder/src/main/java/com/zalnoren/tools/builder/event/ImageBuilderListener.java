package com.zalnoren.tools.builder.event;

/**
 * Receives the events of the image builder core.
 */
public interface ImageBuilderListener {

  /**
   * Handles an event.
   *
   * @param event the event
   */
  void handle(ImageBuilderEvent event);
}

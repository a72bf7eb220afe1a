package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.EventListener;

/**
 * A notification service for model's changes.
 * @see ModelChangedEvent
 */
public interface IModelListener extends EventListener {
  /**
   * Called whenever the model changes.
   * @param event The actual event data along with source object that fired the event.
   * @see ModelChangedEvent
   */
  void modelChanged(ModelChangedEvent event);
}

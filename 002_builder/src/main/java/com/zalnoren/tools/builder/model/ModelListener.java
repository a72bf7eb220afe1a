/*
 * Callback for model changes, registered through ImageDescriptionModel.addModelListener.
 */
package com.zalnoren.tools.builder.model;

public interface ModelListener
{
  void modelChanged (ModelChangedEvent event);
}

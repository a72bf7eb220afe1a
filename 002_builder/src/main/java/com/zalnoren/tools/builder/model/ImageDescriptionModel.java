/*
 * Editable image description. It holds component models that can be added, inserted at an index,
 * swapped, removed and listed, and it accepts ModelListener registrations. executeOperation
 * applies a ModelChangedEvent, optionally as undoable, and execute hands the whole model to a
 * ModelProcessor.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.ImageDescription;

import java.util.List;

public interface ImageDescriptionModel extends ImageDescription
{
  void setName (String name);
  
  void addComponent (ComponentModel model);
  
  void addComponent (ComponentModel model, int index);
  
  void swapComponents (ComponentModel component1, ComponentModel component2);
  
  void removeComponent (ComponentModel model);
  
  List<ComponentModel> listComponentModels ();

  void executeOperation (ModelChangedEvent operation, boolean undoable);

  void addModelListener (ModelListener listener);
  
  void removeModelListener (ModelListener listener);
  
  void execute (final ModelProcessor processor);

  <T> void setAttribute (String name, T value);
}

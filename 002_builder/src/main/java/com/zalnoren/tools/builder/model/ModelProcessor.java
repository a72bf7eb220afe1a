/*
 * Operation over a whole image description, run through ImageDescriptionModel.execute.
 */
package com.zalnoren.tools.builder.model;

public interface ModelProcessor
{
  void process (ImageDescriptionModel image);
}

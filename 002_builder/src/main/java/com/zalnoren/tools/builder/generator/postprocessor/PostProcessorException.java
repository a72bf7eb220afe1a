/*
 * Checked exception for post-processing failures, carrying a message and optionally a cause.
 */
package com.zalnoren.tools.builder.generator.postprocessor;

public class PostProcessorException extends Exception {

  public PostProcessorException(String s) {
    super(s);
  }

  public PostProcessorException(String s, Exception e) {
    super(s, e);
  }
}

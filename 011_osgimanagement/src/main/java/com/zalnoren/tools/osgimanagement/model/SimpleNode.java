package com.zalnoren.tools.osgimanagement.model;

/**
 * A node that only groups other nodes under a name.
 */
public class SimpleNode extends Model {

  public SimpleNode(String name) {
    super(name);
  }
}

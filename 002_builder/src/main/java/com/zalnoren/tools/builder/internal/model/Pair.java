/*
 * Immutable holder of two values of unrelated types, read back through x() and y().
 */
package com.zalnoren.tools.builder.internal.model;

/**
 * Two values.
 */
public final class Pair<X, Y> {
  private final X x;
  private final Y y;

  public Pair(X x, Y y) {
    this.x = x;
    this.y = y;
  }

  public X x() {
    return x;
  }

  public Y y() {
    return y;
  }
}

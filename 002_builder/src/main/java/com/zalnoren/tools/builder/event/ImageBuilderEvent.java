package com.zalnoren.tools.builder.event;

/**
 * An event of the image builder core, sent to the {@link ImageBuilderListener}s. Types: 1 = the
 * OSGi runtime location has changed (the new value is the location, a String or
 * <code>null</code>), 2 = the default image builder has been set (the new value is the builder or
 * <code>null</code>), 3 = the certificate information should be refreshed (no value).
 */
public final class ImageBuilderEvent {

  /** The event type. */
  public final int type;

  /** The new value, depending on the type. */
  public final Object newValue;

  public ImageBuilderEvent(int type, Object newValue) {
    this.type = type;
    this.newValue = newValue;
  }

  @Override
  public String toString() {
    return "ImageBuilderEvent[" + type + ", " + newValue + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}

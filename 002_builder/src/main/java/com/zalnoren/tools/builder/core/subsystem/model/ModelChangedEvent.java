package com.zalnoren.tools.builder.core.subsystem.model;

import java.util.EventObject;

/**
 * Encapsulates a change that occurred in the manifest model.
 * @see IModelListener
 */
public final class ModelChangedEvent extends EventObject {
  /**
   * Values returned by getEventType. The constructors do not check that the type is one of these.
   */
  public static final int RELOADED      = 1;
  public static final int SET_HEADER    = 2;
  public static final int REMOVE_HEADER = 3;

  /** May be <code>null</code>. */
  private String headerName;
  /** May be <code>null</code>. */
  private String headerValue;
  private int eventType;

  /**
   * Header name and value stay null with this constructor.
   */
  public ModelChangedEvent(final Object source, final int eventType) {
    super(source);
    // the type is not validated
    this.eventType = eventType;
  }

  /**
   * @param source The source object fired the event.
   * @param eventType The type of the event. Should be one of the static fields.
   * @param headerName the name of the header.
   * @param headerValue {@link String} representation of the header value.
   */
  public ModelChangedEvent(final Object source, final int eventType, final String headerName, final String headerValue) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    this.eventType = eventType;
    this.headerName = headerName;
    this.headerValue = headerValue;
  }

  /**
   * @return The type of the event.
   * @see #RELOADED
   * @see #REMOVE_HEADER
   * @see #SET_HEADER
   */
  public int getEventType() {
    return this.eventType;
  }

  /**
   * @return Returns the header's name or <b>null</b> if none is stored in the event.
   * @see #getEventType()
   */
  public String getHeaderName() {
    return this.headerName;
  }

  /**
   * @return Returns the value of the header or <b>null</b> if no value stored in the event.
   * @see #getEventType
   */
  public String getHeaderValue() {
    return this.headerValue;
  }

  /**
   * @return The manifest that fired this event or <code>null</code> if the source
   *         is not an {@link ISubsystemManifest}.
   */
  public ISubsystemManifest getManifest() {
    final Object manifest = getSource();
    // The source is any Object. A source of another type gives null, so check the result before
    // use.
    return manifest instanceof ISubsystemManifest ? (ISubsystemManifest) manifest : null;
  }
}

package com.zalnoren.tools.builder.core.subsystem.model;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Subsystem manifest model.
 */
public interface ISubsystemManifest {
  /**
   * @return an array of header names.
   */
  String[] getHeaderNames();

  /**
   * Number of present entries.
   * @return number of entries.
   */
  int getHeaderCount();

  /**
   * Returns the value of the header with the given name.
   * @param name The name to lookup for
   * @return <code>String</code> the value of the header or null if missing.
   */
  String getHeaderValue(String name);

  /**
   * @return The subsystem symbolic name value.
   */
  String getSymbolicName();

  /**
   * @return The subsystem version value.
   */
  String getVersion();

  /**
   * @return The subsystem type value.
   */
  String getType();

  /**
   * @return The underlying manifest file.
   */
  IFile getFile();

  /**
   * Returns the named header typed as SimpleManifestHeader. HeadersFactory builds known headers
   * and multi-element ones as CompositeManifestHeader, so those need one of the accessors below.
   */
  SimpleManifestHeader getHeader(String name);

  /**
   * Returns the named header typed as the composite form holding its comma-separated components.
   */
  CompositeManifestHeader getCompositeHeader(String name);

  /**
   * ManifestHeader is the base of both header forms, so this accessor fits either one.
   */
  ManifestHeader getRawHeader(String name);

  /**
   * Updates the header with the same name as the passed <code>header</code> to the
   * given value.
   * @param header The header with the same name as the header to be updated.
   * @param value The new value.
   */
  void updateHeader(ManifestHeader header, String value);

  /**
   * Registers a listener to be notified on manifest changes.
   * @param listener The <code>{@link IModelListener}</code> to add.
   */
  void addModelListener(IModelListener listener);

  /**
   * Removes the given <code>{@link IModelListener}</code> if present.
   * @param listener a previously registered listener
   */
  void removeModelListener(IModelListener listener);

  /**
   * Loads the manifest content from the given stream.
   * @param in The stream to read from.
   * @throws CoreException If an error occurs while reading the content.
   */
  void load(InputStream in) throws CoreException;

  /**
   * Persists the manifest on the disk.
   * @param force <code>true</code> for full model save, <code>false</code> for
   *              not.
   * @param monitor  A progress monitor, or <code>null</code> if progress reporting is not desired.
   */
  void save(IProgressMonitor monitor, boolean force) throws CoreException;

  /**
   * Formats the content of the underlying manifest model and appends it to the
   * given <code>StringBuilder</code>.
   * @param sb StringBuilder to append to.
   */
  void format(StringBuilder sb) throws CoreException;

  /**
   * Prepares for the model to be disposed.
   */
  void dispose();

  /**
   * Indicates whether the model is dirty.
   * @return <code>true</code> if the model is dirty and
   *         <code>false</code> otherwise.
   */
  boolean isDirty();

  /**
   * Indicates where the model is valid.
   * @return <code>true</code> if the model is valid and
   *         <code>false</code> otherwise.
   */
  boolean isValid();

  /**
   * Indicates whether this model exists as opposed to a model created only in memory.
   * @return true for existing model, false for a model created just in memory.
   */
  boolean exists();

  /**
   * Returns a copy of this manifest model.
   */
  ISubsystemManifest clone();
}

package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The subsystem model.
 * @see SubsystemBundleModel
 */
public interface ISubsystemModel {
  /**
   * Name of the metadata file. METADATA_FILE_PATH is built from it so the two stay in step.
   */
  String METADATA_FILE_NAME = "subsystem.xml";
  /**
   * The name with a leading "/", i.e. "/subsystem.xml".
   */
  String METADATA_FILE_PATH = "/" + METADATA_FILE_NAME;

  /**
   * The image file extension.
   */
  String EXT                = "esa";

  /**
   * Key with the value "sign_contents".
   */
  String SIGN_CONTENTS      = "sign_contents";

  /**
   * @return The source manifest of this subsystem.
   * @see ISubsystemModel#getEditableManifest()
   */
  ISubsystemManifest getManifest();

  /**
   * @return The subsystem deployment manifest.
   */
  ISubsystemManifest getDeploymentManifest();

  /**
   * An auxiliary accessor. Clients are responsible for
   * {@link #save(IProgressMonitor, boolean) saving} modifications.
   * @return An editable manifest.
   */
  ISubsystemManifest getEditableManifest();

  /**
   * @return The image description
   */
  ImageDescriptionModel getImageDescription();

  /**
   * An auxiliary accessor.
   * @return The subsystem symbolic name value.
   * @see ISubsystemManifest#getSymbolicName()
   */
  String getSymbolicName();

  /**
   * An auxiliary accessor.
   * @return The subsystem version value.
   * @see ISubsystemManifest#getVersion()
   */
  String getVersion();

  /**
   * An auxiliary accessor.
   * @return The subsystem type value.
   * @see ISubsystemManifest#getType()
   */
  String getType();

  /**
   * An auxiliary accessor.
   * @return Returns the underlying project.
   */
  IProject getProject();

  /**
   * Registers new listener to be notified on model's change.
   * @param listener The listener to add.
   */
  void addModelListener(IModelListener listener);

  /**
   * Unregisters the given listener.
   * @param listener The listener to remove.
   */
  void removeModelListener(IModelListener listener);

  /**
   * Prepares the model to be disposed.
   */
  void dispose();

  /**
   * @return <code>true</code> if the model is dirty and <code>false</code>
   *         otherwise.
   */
  boolean isDirty();

  /**
   * Indicates where the model is valid.
   * @return <code>true</code> if the model is valid and
   *         <code>false</code> otherwise.
   */
  boolean isValid();

  /**
   * Saves model changes to persistent storage.
   * @param monitor The progress monitor to be informed for the progress.
   * @param force A flag controlling whether a full save of the document should
   *              be enforced
   */
  void save(IProgressMonitor monitor, boolean force) throws CoreException;

  /**
   * Creates and returns a copy of this model.
   */
  ISubsystemModel clone();
}

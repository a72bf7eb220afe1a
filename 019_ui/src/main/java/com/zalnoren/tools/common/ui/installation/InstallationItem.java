package com.zalnoren.tools.common.ui.installation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * An item that can be installed on an {@link InstallationTarget}: a bundle, a subsystem, an application archive. Items are
 * given by an {@link InstallationItemProvider}, prepared (built, exported, signed), handed to an
 * {@link InstallationItemProcessor} and disposed at the end.
 */
public interface InstallationItem {

  /**
   * Prepares the item for installation, e.g. exports it to a file and signs it.
   * 
   * @param monitor
   *          the progress monitor
   * @param properties
   *          the preparation properties, e.g. <code>signing_certificates</code> (a list of certificate descriptors)
   * @return the status of the preparation
   */
  IStatus prepare(IProgressMonitor monitor, Map properties);

  /**
   * Opens the prepared content of the item.
   * 
   * @return a new stream; the caller closes it
   * @throws IOException
   *           if the content cannot be read
   */
  InputStream getInputStream() throws IOException;

  /**
   * @return the absolute path of the prepared file, or <code>null</code> if the item is not prepared
   */
  String getLocation();

  /**
   * Sets the file that holds the item's content.
   * 
   * @param file
   *          the file
   */
  void setLocation(File file);

  /**
   * @return the MIME type of the content, e.g. <code>application/java-archive</code>
   */
  String getMimeType();

  /**
   * @return the name of the item
   */
  String getName();

  /**
   * Releases what the preparation created (temporary files).
   */
  void dispose();

  /**
   * @return the items this item holds, or <code>null</code>
   */
  InstallationItem[] getChildren();

  /**
   * @param adapter
   *          the requested type
   * @return an object of the requested type for this item, or <code>null</code>
   */
  Object getAdapter(Class adapter);
}

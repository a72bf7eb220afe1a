/*
 * Editor input that wraps an already open InputStream together with its display name, description,
 * icon and a lookup key. EditConfigurablesAction compares that key through getId to reuse an open
 * editor. exists returns false and getPersistable returns null, so the input stays out of the
 * recent-files list and cannot be restored after a restart. getStorage hands the stream to a
 * document provider through an inner IStorage.
 */
package com.zalnoren.tools.osgimanagement.ext.logic;

import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class StreamEditorInput extends PlatformObject implements IStorageEditorInput {

  private final String name;
  private final String description;
  private final InputStream inputStream;
  private final ImageDescriptor editorImage;
  private final String id;

  public StreamEditorInput(final String inputId, final String aName, final String aDescription,
      final InputStream in, final ImageDescriptor aEditorImage) {
    id = inputId;
    inputStream = in;
    name = aName;
    description = aDescription;
    editorImage = aEditorImage;
  }

  public boolean exists() {
    return false;
  }

  public ImageDescriptor getImageDescriptor() {
    return editorImage;
  }

  public IPersistableElement getPersistable() {
    return null;
  }

  public String getName() {
    return name;
  }

  public String getToolTipText() {
    return getDescriptionText();
  }

  public IStorage getStorage() {
    // Each call returns a new storage, but all of them return the same stream, so the contents can
    // be read only once.
    return new MyStorage();
  }

  public String getDescriptionText() {
    return description;
  }

  public String getId() {
    return id;
  }

  private final class MyStorage extends PlatformObject implements IStorage {

    public InputStream getContents() throws CoreException {
      return StreamEditorInput.this.inputStream;
    }

    public IPath getFullPath() {
      return null;
    }

    public String getName() {
      return StreamEditorInput.this.getName();
    }

    /**
     * Returning false lets the editor accept edits and save them through its document provider.
     */
    public boolean isReadOnly() {
      return false;
    }

  }

}

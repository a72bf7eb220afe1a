/*
 * Hands out a file for installation, either the base file as is or, when preparation properties
 * carry signing certificates, a signed copy in its own temporary folder. prepare sets location to
 * the base file, makes and signs the copy, and moves location to it only after every signature
 * succeeds. getLocation and getInputStream read whichever file location names. deleteSignedFile,
 * run by prepare, dispose and on failure, removes the copy and its folder and points location back
 * at the base file.
 */
package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;
import com.zalnoren.tools.common.ui.internal.CommonUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An item whose content is a file. Prepared with <code>signing_certificates</code> (a list of
 * {@link ICertificateDescriptor}s), it is a signed copy of the file, with the same name, in a temporary folder that
 * {@link #dispose()} deletes; otherwise it is the file itself.
 */
public class BaseFileItem implements InstallationItem {

  /** The file of the item; subclasses may set it before the preparation. */
  protected File baseFile;
  /** The MIME type of the item. */
  protected String mimeType;

  /**
   * File returned by getLocation; when null, getLocation falls back to baseFile.
   */
  private File location;
  private File signedFile;

  public BaseFileItem(File baseFile, String mimeType) {
    this.baseFile = baseFile;
    this.mimeType = mimeType;
  }

  public IStatus prepare(IProgressMonitor monitor, Map properties) {
    // Clearing first means preparing again never leaves an earlier signed copy on disk.
    deleteSignedFile();
    location = baseFile;
    List certificates = properties != null ? (List) properties.get("signing_certificates") : null; //$NON-NLS-1$
    if (certificates == null || certificates.isEmpty()) {
      return Status.OK_STATUS;
    }
    // One progress unit per certificate: three certificates split the monitor into thirds.
    SubMonitor sub = SubMonitor.convert(monitor, certificates.size());
    try {
      // Each preparation gets a fresh folder, so the copy keeps the base file's name without
      // clashing.
      File dir = Files.createTempDirectory("signed").toFile(); //$NON-NLS-1$
      signedFile = new File(dir, baseFile.getName());
      Files.copy(baseFile.toPath(), signedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      deleteSignedFile();
      return CommonUI.newStatus(IStatus.ERROR, e.getMessage(), e);
    }
    // Every certificate signs the same copy in turn; statuses other than ERROR or CANCEL, such as
    // warnings, are not returned.
    for (Object certificate : certificates) {
      IStatus status = CertUtils.signJar(signedFile, null, (ICertificateDescriptor) certificate,
          Collections.<String, String> emptyMap(), sub.newChild(1));
      if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
        deleteSignedFile();
        return status;
      }
    }
    // Set only after all signatures succeed, so a failed preparation leaves location on the base
    // file.
    location = signedFile;
    return Status.OK_STATUS;
  }

  public InputStream getInputStream() throws IOException {
    String path = getLocation();
    if (path == null) {
      throw new IOException("No file"); //$NON-NLS-1$
    }
    return new FileInputStream(path);
  }

  public String getLocation() {
    File file = location != null ? location : baseFile;
    return file != null ? file.getAbsolutePath() : null;
  }

  public void setLocation(File file) {
    location = file;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getName() {
    return baseFile != null ? baseFile.getName() : null;
  }

  public void dispose() {
    deleteSignedFile();
  }

  public InstallationItem[] getChildren() {
    return null;
  }

  public Object getAdapter(Class adapter) {
    return null;
  }

  private void deleteSignedFile() {
    if (signedFile != null) {
      signedFile.delete();
      // The folder is removed after the file, since it can only be deleted once empty.
      signedFile.getParentFile().delete();
      // Compared by identity, so a file passed to setLocation is kept.
      if (location == signedFile) {
        location = baseFile;
      }
      signedFile = null;
    }
  }
}

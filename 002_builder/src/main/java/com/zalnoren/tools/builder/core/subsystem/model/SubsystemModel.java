/*
 * Gathers the model of one subsystem project: the image description from subsystem.xml and two
 * manifests, OSGI-INF/SUBSYSTEM.MF and OSGI-INF/DEPLOYMENT.MF. The constructor loads whichever of
 * these files exist. It creates an empty description when subsystem.xml is absent, and it
 * tolerates manifest parse errors so the project can still be opened. Name, version and type come
 * from the editable manifest. save writes both manifests and then the description. Listeners are
 * registered on both manifests together.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.internal.model.InternalModelFactory;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.BundleException;

public final class SubsystemModel implements ISubsystemModel, Cloneable {

  private final IProject              project;
  private final ImageDescriptionModel model;
  private       SubsystemManifest     manifest;
  private       SubsystemManifest     depManifest;

  public SubsystemModel(IProject project) throws CoreException {
    Assert.isNotNull(project);
    this.project = project;
    //construct image description
    IFile file = project.getFile("/subsystem.xml");
    String location = ModelHelper.getWorkspaceDescriptionLocation(file.getFullPath());
    if (file.exists()) {
      //image description already exists
      InternalModelFactory factory = new InternalModelFactory(new SubsystemExporter());
      InputStream input = file.getContents(true);
      try {
        this.model = factory.loadDescription(input, location);
      } finally {
        // The stream is closed whether or not loading the description succeeds.
        FileUtils.close(new Closeable[] { input });
      }
    } else {
      //TOLERANT behavior -> create new image description
      this.model = ModelFactory.createDescription();
      ((ComponentBase) this.model).setLocation(location);
    }
    //construct manifest    
    file = project.getFile("/OSGI-INF/SUBSYSTEM.MF");
    this.manifest = new SubsystemManifest(file);
    if (file.exists()) {
      try {
        this.manifest.load(file.getContents(true));
      } catch (CoreException e) {
        Throwable cause = e.getCause();
        // When the cause is a BundleException, the manifest text failed to parse; load has already
        // marked the manifest invalid, and construction continues. Any other cause stops
        // construction.
        if (!(cause instanceof BundleException)) {
          //real error
          throw e;
        }
        //need to be error tolerant in order to load project
      }
    }
    //construct deployment manifest
    file = project.getFile("/OSGI-INF/DEPLOYMENT.MF");
    this.depManifest = new SubsystemManifest(file);
    if (file.exists()) {
      try {
        this.depManifest.load(file.getContents(true));
      } catch (CoreException e) {
        Throwable cause = e.getCause();
        if (!(cause instanceof BundleException)) {
          //real error
          throw e;
        }
        //need to be error tolerant in order to load project
      }
    }
  }

  /**
   * Used by clone. It leaves both manifests unset for clone to fill in, and the description object
   * is shared with the original rather than copied.
   */
  private SubsystemModel(IProject project, ImageDescriptionModel model) {
    this.project = project;
    this.model = model;
  }

  public IProject getProject() {
    return project;
  }

  public String getSymbolicName() {
    ISubsystemManifest man = getEditableManifest();
    // When the editable manifest file does not exist, null is returned even if headers were set in
    // memory.
    if (man.exists())
      return man.getSymbolicName();
    return null;
  }

  public String getVersion() {
    ISubsystemManifest man = getEditableManifest();
    if (man.exists())
      return man.getVersion();
    return null;
  }

  public String getType() {
    ISubsystemManifest man = getEditableManifest();
    if (man.exists()) {
      String type = man.getType();
      if (type != null)
        return type;
    }
    // The application type is also the answer when neither manifest file exists.
    return "osgi.subsystem.application";
  }

  public ISubsystemManifest getManifest() {
    return manifest;
  }

  public ISubsystemManifest getDeploymentManifest() {
    return depManifest;
  }

  /**
   * Prefers SUBSYSTEM.MF and returns DEPLOYMENT.MF only when it exists and SUBSYSTEM.MF does not.
   * When neither exists, SUBSYSTEM.MF is returned, so new edits go there.
   */
  public ISubsystemManifest getEditableManifest() {
    ISubsystemManifest man = null;
    if (manifest.exists())
      man = manifest;
    else if (depManifest.exists())
      man = depManifest;
    else
      man = manifest;
    return man;
  }

  public ImageDescriptionModel getImageDescription() {
    return model;
  }

  public void dispose() {
    manifest.dispose();
    depManifest.dispose();
  }

  public void addModelListener(IModelListener listener) {
    manifest.addModelListener(listener);
    depManifest.addModelListener(listener);
  }

  public void removeModelListener(IModelListener listener) {
    manifest.removeModelListener(listener);
    depManifest.removeModelListener(listener);
  }

  public void save(IProgressMonitor monitor, boolean force) throws CoreException {
    // Progress is split into three equal units: manifest, deployment manifest and description.
    // When force is false, the manifests are only marked clean, but subsystem.xml is written on
    // every call.
    SubMonitor sub = SubMonitor.convert(monitor, 3);
    try {
      //first store manifest and deployment manifest
      manifest.save(sub.newChild(1), force);
      depManifest.save(sub.newChild(1), force);
      //store subsystem.xml file
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      model.save(bos);
      IFile file = project.getFile("/subsystem.xml");
      byte[] xml = bos.toByteArray();
      SubsystemUtil.saveFile(file, new ByteArrayInputStream(xml), sub.newChild(1));
    } finally {
      sub.done();
    }
  }

  public boolean isDirty() {
    // The description's dirty state is read from its "dirty" attribute, and a missing attribute
    // counts as clean.
    Boolean isModelDirty = (Boolean) model.getAttribute("dirty");
    if (isModelDirty == null)
      isModelDirty = Boolean.FALSE;
    if (isModelDirty || manifest.isDirty() || depManifest.isDirty())
      return true;
    return false;
  }

  public boolean isValid() {
    // Valid when at least one of the two manifests exists and parsed.
    if ((manifest.exists() && manifest.isValid()) || (depManifest.exists() && depManifest.isValid()))
      return true;
    return false;
  }

  @Override
  public String toString() {
    return project.toString();
  }

  @Override
  public int hashCode() {
    // Hash and equality depend only on the project, matching toString.
    return project.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SubsystemModel))
      return false;
    return project.equals(((SubsystemModel) obj).project);
  }

  /**
   * Each manifest is copied through its own clone, while the image description stays shared with
   * the original.
   */
  public ISubsystemModel clone() {
    SubsystemModel res = new SubsystemModel(project, model);
    if (manifest != null)
      res.manifest = (SubsystemManifest) manifest.clone();
    if (depManifest != null)
      res.depManifest = (SubsystemManifest) depManifest.clone();
    return res;
  }
}

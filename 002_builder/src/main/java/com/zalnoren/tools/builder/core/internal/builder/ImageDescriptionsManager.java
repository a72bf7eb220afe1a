/*
 * Keeps a map from location to image description, filled from non-derived ".img" files in the
 * workspace and from every file in a fixed directory under the builder's runtime location. The map
 * is built lazily on first access under the instance lock. The same access registers a workspace
 * listener that re-parses added or changed description files and drops removed ones. initialize
 * must run before any other access, because loading needs the builder to parse files and to supply
 * the runtime location. dispose unregisters the listener.
 */
package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.spi.ImageBuilderExtension;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Tracks image descriptions found in the workspace and in the predefined
 * descriptions directory of the local runtime.
 * <p>
 * A runtime description whose name starts with "core" and contains the
 * current OS name is used as the default image description.
*/
public final class ImageDescriptionsManager implements ImageBuilderExtension {
  private static final String PREDEFINED_PREFIX = "predefined:";
  /**
   * Resolved against the runtime location; every file directly returned from this directory is
   * parsed as a description.
   */
  private static final String RUNTIME_PREDEFINED_PATH = "machine/metadata/ti-defs";
  
  /**
   * Null until the first tracked access. Keys are description locations, so re-parsing the same
   * file replaces its entry rather than duplicating it.
   */
  private Map<String, ImageDescription> descriptions;
  /**
   * Chosen while runtime files load; when several files match, the last one iterated wins. The
   * value is reset to null at the start of each runtime load.
   */
  private ImageDescription defaultDescription;

  
  private ImageBuilderImpl builder;
  
  /**
   * Added or changed files are re-parsed only if they are non-empty ".img" files, and removed
   * ".img" files are dropped by their workspace location. Returning false stops descent below a
   * handled file. Returning true lets folders be visited. A file that becomes empty fails the
   * suitability check and keeps its earlier entry.
   */
  private final IResourceChangeListener resourceListener = new IResourceChangeListener() {
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
      IResourceDelta delta = event.getDelta();
      if (delta == null) {
        return;
      }
      try {
        delta.accept(new IResourceDeltaVisitor() {
          @Override
          public boolean visit(IResourceDelta delta) throws CoreException {
            IResource resource = delta.getResource();
            switch (delta.getKind()) {
              case IResourceDelta.ADDED :
              case IResourceDelta.CHANGED :
                if (isWorkspaceResourceSuitable(resource)) {
                  addWorkspaceDescription((IFile) resource);
                  return false;
                }
                break;
              case IResourceDelta.REMOVED :
                if (isImageDescriptionFile(resource)) {
                  removeWorkspaceDescription((IFile) resource);
                  return false;
                }
                break;
            }
            return true;
          }
        });
      } catch (CoreException e) {
        // Delta failures are only logged, so one bad notification does not stop later ones.
        BuilderPlugin.error("Failed to process resource delta", e);
      }
    }
  };
  
  /**
   * Returns a new list copied under the lock, so callers such as listDescriptions can sort it
   * freely while listener updates are held off during the copy.
   */
  public List<ImageDescription> getAllDescriptions() {
    Map<String, ImageDescription> descriptions = getTrackedDescriptions();
    List<ImageDescription> descriptionsList = new ArrayList<ImageDescription>();
    synchronized (this) {
      descriptionsList.addAll(descriptions.values());      
    }
    return descriptionsList;
  }

  @Override
  public void initialize(ImageBuilderSpi builderSpi, Map<String, Object> parameters, IProgressMonitor monitor) throws CoreException {
    // The cast requires the SPI's builder to be an ImageBuilderImpl. Loading here means
    // descriptions are parsed during builder initialization rather than on first listing.
    builder = (ImageBuilderImpl) builderSpi.getBuilder();
    getTrackedDescriptions();
  }
  
  public ImageDescription getDefaultDescription() {
    if (descriptions == null) {
      getTrackedDescriptions();
    }
    return defaultDescription;
  }
  
  @Override
  public void dispose() {
    // Only the listener is removed. The loaded map and default description stay in place and are
    // not reloaded by later accesses, since the map is no longer null.
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
  }
  
  private Map<String, ImageDescription> getTrackedDescriptions() {
    synchronized (this) {
      // The listener is registered before the initial scan. Its add and remove handlers lock this
      // same instance, so any changes reported mid-scan wait until the map is fully built.
      if (descriptions == null) {
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener);
        initializeTrackedDescriptions();
      }
    }
    return descriptions;
  }
  
  private Map<String, ImageDescription> initializeTrackedDescriptions() {
    // Workspace files are loaded before runtime files; an entry from either source overwrites one
    // with an equal location.
    descriptions = new HashMap<String, ImageDescription>();
    loadAllWorkspaceDescriptions();
    loadAllRuntimeDescriptions();
    return descriptions;
  }
  
  private void loadAllRuntimeDescriptions() {
    defaultDescription = null;
    String runtimeLocation = builder.getLocation();
    // An empty runtime location means there is no runtime to scan, leaving no default description.
    if ("".equals(runtimeLocation)) {
      return;
    }
    File descriptorsDir = new File(runtimeLocation, RUNTIME_PREDEFINED_PATH);
    if (!descriptorsDir.exists() || !descriptorsDir.isDirectory()) {
      return;
    }
    File[] descriptionsFiles = FileUtils.listFiles(descriptorsDir);
    if (descriptionsFiles.length == 0) {
      return;
    }
    // Only the first word of the OS name is matched. For example, "Windows 10" becomes "windows",
    // so a description named "Core Windows Image" becomes the default, while "Linux" is used
    // whole.
    String os = System.getProperty("os.name");
    if (os.contains(" ")) {
      os = os.substring(0, os.indexOf(" "));
    }
    for (int i = 0; i < descriptionsFiles.length; i++) {
      File descriptionFile = descriptionsFiles[i];
      try {
        ImageDescription description = loadDescription(descriptionFile, runtimeLocation);
        // A description with a null name throws here and is logged and skipped by the catch below,
        // like any other per-file failure.
        String name = description.getName().toLowerCase();
        if (name.startsWith("core") && name.contains(os.toLowerCase())) {
          defaultDescription = description;
        }
        descriptions.put(description.getLocation(), description);
      } catch (Throwable t) {
        BuilderPlugin.error("Failed to parse predefined image description at " + descriptionFile.getAbsolutePath(), t);
      }
    }
  }
  
  private void loadAllWorkspaceDescriptions() {
    try {
      ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceProxyVisitor() {
        @Override
        public boolean visit(IResourceProxy proxy) throws CoreException {
          // Unlike the delta path, this proxy check does not read file contents, so empty ".img"
          // files are parsed here and any parse failure is logged as a warning. Returning true
          // visits the whole workspace tree.
          if (isWorkspaceResourceSuitable(proxy)) {
            addWorkspaceDescription((IFile)proxy.requestResource());
          }
          return true;
        }
      }, IResource.NONE);
    } catch (CoreException e) {
      BuilderPlugin.error("Resource traversal failed", e);
    }
  }
  
  private ImageDescription loadDescription (File file, String runtimeLocation) throws CoreException {
    FileInputStream input = null;
    try {
      input = new FileInputStream(file);
      // The stream is closed in finally whether parsing succeeds or fails.
      String location = getLocalDescriptionLocation(file, runtimeLocation);
      return builder.createDescription(input, location);
    } catch (IOException e) {
      throw BuilderPlugin.newException(IStatus.ERROR, 
          "Failed to parse predefined image description at " + file.getAbsolutePath(), e);
    } finally {
      FileUtils.close(input);
    }
  }
  
  private static Bundle getContributingBundle(IConfigurationElement config) {
    Bundle bundle = Platform.getBundle(config.getContributor().getName());
    if (bundle == null) {
      throw new IllegalStateException("Cannot find contributing bundle. Extension registry integrity has been compromised.");
    }
    return bundle;
  }
  
  private static String getPredefinedDescriptionLocation(IConfigurationElement config) throws CoreException {
    String id = config.getAttribute("id");
    if (id == null || id.trim().length() == 0) {
      throw BuilderPlugin.newException(IStatus.ERROR, "Predefined image description id attribute cannot be null or empty.", null);
    }
    
    return PREDEFINED_PREFIX + getContributingBundle(config).getBundleId() + "/" + id;
  }
  
  /**
   * Builds a "runtime" URI from the path relative to the runtime location. For example, runtime
   * /opt/rt and file /opt/rt/machine/metadata/ti-defs/core.img give
   * "runtime:/machine/metadata/ti-defs/core.img". The leading slash is added because this URI
   * constructor rejects a non-empty path that does not start with "/" when there is no host.
   */
  private static String getLocalDescriptionLocation(File description, String runtimeLocation) throws CoreException {
    IPath descriptionPath = new Path(description.getAbsolutePath());
    IPath runtimePath = new Path(runtimeLocation);
    String path = descriptionPath.makeRelativeTo(runtimePath).toOSString();
    // Converts Windows backslashes so locations have the same form on every OS.
    path = path.replace(File.separatorChar, '/');
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    try {
      return new URI("runtime", null, path, null).toString();
    } catch (URISyntaxException e) {
      throw BuilderPlugin.newException(IStatus.ERROR, 
          "Runtime image description '" + description + "' cannot be loaded.", e);
    }
  }
  
  /**
   * A parse failure only logs a warning and leaves the map unchanged, so an earlier entry for the
   * same file survives a bad edit.
   */
  private synchronized void addWorkspaceDescription(IFile file) {
    InputStream contents = null;
    try {
      contents = file.getContents();
      ImageDescription description = builder.createDescription(contents, ModelHelper.getWorkspaceDescriptionLocation(file.getFullPath()));
      descriptions.put(description.getLocation(), description);
    } catch (CoreException e) {
      BuilderPlugin.warning("Ignoring image description in " + file.getFullPath(), e);
    } finally {
      FileUtils.close(contents);
    }
  }
  
  private synchronized void removeWorkspaceDescription(IFile file) throws CoreException {
    // Uses the same location function as addWorkspaceDescription, so the key matches the one
    // stored when the file was added.
    descriptions.remove(ModelHelper.getWorkspaceDescriptionLocation(file.getFullPath()));
  }
  
  private synchronized void removeContributedDescription(IConfigurationElement config) {
    try {
      String location = getPredefinedDescriptionLocation(config);
      descriptions.remove(location);
    } catch (CoreException e) {
      BuilderPlugin.error("Failed to process contributed description change", e);
    }
  }
  
  /**
   * Proxy form used for the initial scan; it checks type, derived flag and extension without
   * opening the file.
   */
  private static boolean isWorkspaceResourceSuitable(IResourceProxy proxy) {
    if (proxy.getType() != IResource.FILE || proxy.isDerived()) {
      return false;
    }
    if (!proxy.getName().endsWith(".img")) {
      return false;
    }
    return true;
  }
  
  /**
   * Delta form: besides the file checks, it requires the contents to report available bytes. Any
   * read error counts as unsuitable, so such files are neither added nor updated.
   */
  private static boolean isWorkspaceResourceSuitable(IResource resource) {
    if (isImageDescriptionFile(resource)) {
      IFile imageFile = (IFile)resource;
      InputStream contents = null;
      try {
        contents = imageFile.getContents();
        return contents.available() > 0;
      } catch (CoreException e) {
        return false;
      } catch (IOException e) {
        return false;
      } finally {
        FileUtils.close(contents);
      }
    }
    return false;
  }
  
  /**
   * Removal uses only this check, so removed files are dropped regardless of what their contents
   * were.
   */
  private static boolean isImageDescriptionFile(IResource resource) {
    if (resource.getType() != IResource.FILE || resource.isDerived()) {
      return false;
    }
    if (!resource.getName().endsWith(".img")) {
      return false;
    }
    return true;
  }
  
}

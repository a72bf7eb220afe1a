package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.core.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.model.BundleInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * Helpers for subsystem projects, archives and their manifests.
 */
public final class SubsystemUtil {

  /** The nature of subsystem projects. */
  public static final String NATURE_ID = "com.zalnoren.tools.builder.core.SubsystemNature"; //$NON-NLS-1$

  private static final String SUBSYSTEM_MF = "OSGI-INF/SUBSYSTEM.MF"; //$NON-NLS-1$

  private static final String DEPLOYMENT_MF = "OSGI-INF/DEPLOYMENT.MF"; //$NON-NLS-1$

  private SubsystemUtil() {
  }

  // models

  /**
   * @return the model of a subsystem project, located as "workspace:/&lt;project name&gt;"
   */
  public static SubsystemProjectModel createSubsystemProjectModel(final ISubsystemModel model) {
    return new SubsystemProjectModelImpl(projectLocation(model.getProject()), model);
  }

  public static SubsystemProjectModel createSubsystemProjectModel(final IProject project) {
    return new SubsystemProjectModelImpl(projectLocation(project));
  }

  public static SubsystemFileModel createSubsystemFileModel(final File file) {
    return new SubsystemFileModelImpl(file.getAbsoluteFile().toURI().toString());
  }

  public static SubsystemFileModel createSubsystemFileModel(final IFile file) {
    return new SubsystemFileModelImpl(file.getLocationURI().toString());
  }

  private static String projectLocation(final IProject project) {
    return ModelHelper.WORKSPACE_PREFIX + '/' + project.getName();
  }

  /**
   * @return the project name of a project model's location, e.g. "p" for "workspace:/p"
   */
  public static String parseLocation(final String location) {
    String path = location;
    int idx = location.indexOf(':');
    if (idx != -1) {
      try {
        path = new URI(location).getPath();
      } catch (URISyntaxException e) {
        path = location.substring(idx + 1);
      }
      if (path == null) {
        throw new IllegalArgumentException(NLSMessages.SubsystemBundleProcessor_ErrParseLoc + location);
      }
    }
    while (path.startsWith("/")) { //$NON-NLS-1$
      path = path.substring(1);
    }
    return path;
  }

  // projects

  public static boolean isSubsystemProject(final IProject project) {
    try {
      return project != null && project.isOpen() && project.hasNature(NATURE_ID);
    } catch (CoreException e) {
      return false;
    }
  }

  /**
   * @return the open subsystem projects of the workspace
   */
  public static IProject[] getSubsystemProjects() {
    List<IProject> result = new ArrayList<IProject>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (isSubsystemProject(project)) {
        result.add(project);
      }
    }
    return result.toArray(new IProject[result.size()]);
  }

  /**
   * @return the subsystem project of the given symbolic name, type and (if not <code>null</code>)
   *         version, or <code>null</code>
   */
  public static IProject findProject(final String symbolicName, final String type, final String version) {
    for (IProject project : getSubsystemProjects()) {
      try {
        SubsystemModel model = new SubsystemModel(project);
        try {
          if (symbolicName.equals(model.getSymbolicName()) && (type == null || type.equals(model.getType()))
              && (version == null || Version.parseVersion(version).equals(Version.parseVersion(model.getVersion())))) {
            return project;
          }
        } finally {
          model.dispose();
        }
      } catch (CoreException e) {
        // not a loadable subsystem project
      } catch (IllegalArgumentException e) {
        // invalid version
      }
    }
    return null;
  }

  /**
   * @return the component of the list that the content header names, or <code>null</code>
   */
  public static ComponentModel findModel(final SimpleManifestHeader header, final List<ComponentModel> components) {
    String versionAttr = header.getAttribute("version"); //$NON-NLS-1$
    if (versionAttr == null) {
      versionAttr = getFixedRange(header.getAttribute("deployed-version")); //$NON-NLS-1$
    }
    for (ComponentModel component : components) {
      if (!(component instanceof BundleInfo)) {
        continue;
      }
      BundleInfo info = (BundleInfo) component;
      if (header.getValue() != null && header.getValue().equals(info.getSymbolicName())
          && matches(versionAttr, info.getVersion())) {
        return component;
      }
    }
    return null;
  }

  /**
   * @return the Subsystem-Content element of the model's manifest for the component
   */
  public static SimpleManifestHeader findCElement(final ISubsystemModel model, final ComponentModel component) {
    return findElement(model.getManifest(), "Subsystem-Content", component); //$NON-NLS-1$
  }

  /**
   * @return the Deployed-Content element of the model's deployment manifest for the component
   */
  public static SimpleManifestHeader findDElement(final ISubsystemModel model, final ComponentModel component) {
    return findElement(model.getDeploymentManifest(), "Deployed-Content", component); //$NON-NLS-1$
  }

  private static SimpleManifestHeader findElement(final ISubsystemManifest manifest, final String header,
      final ComponentModel component) {
    if (manifest == null || !(component instanceof BundleInfo)) {
      return null;
    }
    String symbolicName = ((BundleInfo) component).getSymbolicName();
    String type = getComponentType(component);
    for (SimpleManifestHeader element : manifest.getCompositeHeader(header)) {
      String elementType = element.getAttribute("type"); //$NON-NLS-1$
      if (elementType == null) {
        elementType = "osgi.bundle"; //$NON-NLS-1$
      }
      if (element.getValue() != null && element.getValue().equals(symbolicName) && elementType.equals(type)) {
        return element;
      }
    }
    return null;
  }

  private static boolean matches(final String range, final String version) {
    if (range == null || version == null) {
      return true;
    }
    try {
      return new VersionRange(range).includes(Version.parseVersion(version));
    } catch (IllegalArgumentException e) {
      try {
        return Version.parseVersion(range).equals(Version.parseVersion(version));
      } catch (IllegalArgumentException e1) {
        return range.equals(version);
      }
    }
  }

  // types and names

  /**
   * @return the Subsystem-Content type of a component: "osgi.bundle", "osgi.fragment" or the
   *         subsystem's type
   */
  public static String getComponentType(final ComponentModel component) {
    if (component instanceof SubsystemBundleModel) {
      return ((SubsystemBundleModel) component).getBundleType();
    }
    if (component instanceof BundleComponent
        && BundleComponent.TYPE_FRAGMENT.equals(((BundleComponent) component).getBundleType())) {
      return "osgi.fragment"; //$NON-NLS-1$
    }
    return "osgi.bundle"; //$NON-NLS-1$
  }

  public static boolean isSubsystem(final String type) {
    return type != null && type.startsWith("osgi.subsystem."); //$NON-NLS-1$
  }

  /**
   * @return the entry name of a component in an archive: "&lt;symbolic name&gt;_&lt;version&gt;.jar"
   *         (".esa" for subsystems), or the file's name when the component has no symbolic name
   */
  public static String getTargetName(final ComponentModel component, final File file) {
    String ext = component instanceof SubsystemBundleModel ? ".esa" : ".jar"; //$NON-NLS-1$ //$NON-NLS-2$
    if (component instanceof BundleInfo) {
      BundleInfo info = (BundleInfo) component;
      String symbolicName = info.getSymbolicName();
      if (symbolicName != null && !symbolicName.equals(AbstractBundleModel.NOT_AVAILABLE)) {
        String version = info.getVersion();
        return version != null && !version.equals(AbstractBundleModel.NOT_AVAILABLE)
            ? symbolicName + '_' + version + ext
            : symbolicName + ext;
      }
    }
    return file.getName();
  }

  /**
   * @return a symbolic name made of the text: characters not allowed in symbolic names become '_'
   */
  public static String escapeSpecialCharacters(final String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' ? c : '_');
    }
    return sb.toString();
  }

  /**
   * @return whether the id is a valid symbolic name: tokens of letters, digits, '_' and '-'
   *         joined by '.'
   */
  public static boolean isValidId(final String id) {
    return id != null && id.matches("[\\w-]+(\\.[\\w-]+)*"); //$NON-NLS-1$
  }

  // versions

  /**
   * @return the canonical form of the version, or the text as it is when it is no valid version
   */
  public static String getVersion(final String version) {
    if (version == null) {
      return null;
    }
    try {
      return Version.parseVersion(version).toString();
    } catch (IllegalArgumentException e) {
      return version;
    }
  }

  public static String getVersion(final Version version) {
    return version == null ? null : version.toString();
  }

  /**
   * @return the range holding exactly the version, e.g. "[1.0.0,1.0.0]"
   */
  public static String getFixedRange(final String version) {
    String v = getVersion(version);
    return v == null ? null : "[" + v + ',' + v + ']'; //$NON-NLS-1$
  }

  public static String getFixedRange(final Version version) {
    return getFixedRange(getVersion(version));
  }

  /**
   * @return the version in parentheses for labels, "" for none
   */
  public static String formatVersion(final String version) {
    return version == null || version.length() == 0 ? "" : '(' + version + ')'; //$NON-NLS-1$
  }

  public static IStatus validateVersion(final String version) {
    try {
      Version.parseVersion(version);
      return Status.OK_STATUS;
    } catch (IllegalArgumentException e) {
      return BuilderPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.SubsystemUtil_IncorrectVersion, version), e);
    }
  }

  // manifests and files

  /**
   * Reads the manifest of an archive: OSGI-INF/SUBSYSTEM.MF (else OSGI-INF/DEPLOYMENT.MF) of a
   * subsystem, META-INF/MANIFEST.MF of a bundle.
   *
   * @return the headers, or <code>null</code> if the archive or its manifest cannot be read
   */
  public static Map<String, String> parseArchiveManifest(final File archive, final boolean subsystem) {
    ZipFile zip = null;
    InputStream in = null;
    try {
      zip = new ZipFile(archive);
      ZipEntry entry = subsystem ? zip.getEntry(SUBSYSTEM_MF) : zip.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
      if (entry == null && subsystem) {
        entry = zip.getEntry(DEPLOYMENT_MF);
      }
      if (entry == null) {
        return null;
      }
      in = zip.getInputStream(entry);
      return ManifestElement.parseBundleManifest(in, new HashMap<String, String>());
    } catch (Exception e) {
      return null;
    } finally {
      FileUtils.close(in, zip);
    }
  }

  /**
   * @return the value of the header's first element, <code>null</code> if the header is absent
   */
  public static String parseHeader(final Map<String, String> manifest, final String header) throws BundleException {
    String value = manifest.get(header);
    if (value == null) {
      return null;
    }
    ManifestElement[] elements = ManifestElement.parseHeader(header, value);
    return elements == null || elements.length == 0 ? null : elements[0].getValue();
  }

  /**
   * Writes the file, creating it and its folders when missing.
   */
  public static void saveFile(final IFile file, final InputStream content, final IProgressMonitor monitor)
      throws CoreException {
    if (file.exists()) {
      file.setContents(content, true, false, monitor);
      return;
    }
    IContainer parent = file.getParent();
    List<IFolder> missing = new ArrayList<IFolder>();
    while (parent instanceof IFolder && !parent.exists()) {
      missing.add(0, (IFolder) parent);
      parent = parent.getParent();
    }
    for (IFolder folder : missing) {
      folder.create(true, true, monitor);
    }
    file.create(content, true, monitor);
  }
}

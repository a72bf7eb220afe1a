package com.zalnoren.tools.common.export;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.internal.CommonPlugin;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.build.IBuild;
import org.eclipse.pde.core.build.IBuildEntry;
import org.eclipse.pde.core.build.IBuildModel;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;

/**
 * Exports workspace plug-in projects as bundle jars: the project is built, and its jar gets the
 * manifest (with the <code>qualifier</code> of the version replaced) and what
 * <code>bin.includes</code> of <code>build.properties</code> names, the library <code>.</code>
 * being the content of the project's output folders.
 */
public final class PluginExportManager {

  private static final String MANIFEST = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

  private static final String DOT = "."; //$NON-NLS-1$

  /** The plug-ins to export, mapped to their exported jar once {@link #export} wrote it. */
  private final Map<IPluginModelBase, File> bundles = new LinkedHashMap<IPluginModelBase, File>();

  private PluginExportManager() {
  }

  /**
   * @return a new manager with no plug-ins
   */
  public static PluginExportManager create() {
    return new PluginExportManager();
  }

  /**
   * @return the build qualifier that replaces <code>qualifier</code> in exported versions: the
   *         current time as <code>yyyyMMddHHmm</code>
   */
  public static String getQualifier() {
    return new SimpleDateFormat("yyyyMMddHHmm").format(new Date()); //$NON-NLS-1$
  }

  /**
   * Adds a workspace plug-in to export.
   * 
   * @param model
   *          the plug-in model of a workspace project
   */
  public void addBundle(IPluginModelBase model) {
    if (!bundles.containsKey(model)) {
      bundles.put(model, null);
    }
  }

  /**
   * Builds and exports the added plug-ins into the folder.
   * 
   * @param destDir
   *          the folder for the jars
   * @param monitor
   *          a progress monitor, or <code>null</code>
   * @return OK, or an ERROR status naming the plug-in whose project has build errors
   * @throws CoreException
   *           when a plug-in has no project, or building or writing fails
   */
  public IStatus export(String destDir, IProgressMonitor monitor) throws CoreException {
    SubMonitor progress = SubMonitor.convert(monitor, bundles.size() * 2);
    String qualifier = getQualifier();
    File dir = new File(destDir);
    dir.mkdirs();
    for (Map.Entry<IPluginModelBase, File> entry : bundles.entrySet()) {
      IPluginModelBase model = entry.getKey();
      String id = model.getPluginBase().getId();
      IResource resource = model.getUnderlyingResource();
      if (resource == null) {
        throw CommonPlugin.newException(IStatus.ERROR, NLS.bind(NLSMessages.PluginExporter_noProject, id), null);
      }
      IProject project = resource.getProject();
      String version = model.getPluginBase().getVersion();
      File jar = new File(dir, id + '_' + (version != null ? version.replace("qualifier", qualifier) : "0.0.0") + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      IStatus[] status = { Status.OK_STATUS };
      // under the build rule: no other build (e.g. the auto-build) cleans the output folders before the jar has them
      project.getWorkspace().run(m -> {
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, m);
        if (project.findMaxProblemSeverity(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true,
            IResource.DEPTH_INFINITE) >= IMarker.SEVERITY_ERROR) {
          status[0] = CommonPlugin.newStatus(IStatus.ERROR, NLS.bind(NLSMessages.PluginExporter_ant_errors, id));
          return;
        }
        try {
          writeJar(model, project, jar, qualifier);
        } catch (IOException e) {
          throw CommonPlugin.newException(IStatus.ERROR, e.getMessage(), e);
        }
      }, project.getWorkspace().getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, progress.split(1));
      if (!status[0].isOK()) {
        return status[0];
      }
      entry.setValue(jar);
      progress.worked(1);
    }
    return Status.OK_STATUS;
  }

  /**
   * @param model
   *          an added plug-in
   * @return the path of its exported jar, or <code>null</code> if it was not exported
   */
  public String getLocation(IPluginModelBase model) {
    File jar = bundles.get(model);
    return jar != null ? jar.getAbsolutePath() : null;
  }

  /**
   * Forgets the plug-ins.
   * 
   * @param deleteFiles
   *          <code>true</code> to delete the exported jars too
   */
  public void dispose(boolean deleteFiles) {
    if (deleteFiles) {
      for (File jar : bundles.values()) {
        if (jar != null) {
          FileUtils.delete(jar);
        }
      }
    }
    bundles.clear();
  }

  private static void writeJar(IPluginModelBase model, IProject project, File jar, String qualifier)
      throws IOException, CoreException {
    File root = project.getLocation().toFile();
    IBuildModel buildModel = PluginRegistry.createBuildModel(model);
    IBuild build = buildModel != null ? buildModel.getBuild() : null;
    IBuildEntry binIncludes = build != null ? build.getEntry(IBuildEntry.BIN_INCLUDES) : null;
    String[] includes = binIncludes != null ? binIncludes.getTokens()
        : new String[] { DOT, "META-INF/", "plugin.xml" }; //$NON-NLS-1$ //$NON-NLS-2$

    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
    try {
      Set<String> written = new HashSet<String>();
      File manifest = new File(root, MANIFEST);
      if (manifest.isFile()) {
        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        text = text.replaceFirst("(?m)^(Bundle-Version:\\s*[^\\s;]*?)qualifier", "$1" + qualifier); //$NON-NLS-1$ //$NON-NLS-2$
        addDir(out, "META-INF/", written); //$NON-NLS-1$
        addFile(out, MANIFEST, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), written);
      }
      for (String include : includes) {
        File file = new File(root, include);
        IBuildEntry source = build != null ? build.getEntry(IBuildEntry.JAR_PREFIX + include) : null;
        if (DOT.equals(include)) {
          for (File output : getOutputFolders(project, build, include)) {
            addTree(out, output, "", written); //$NON-NLS-1$
          }
        } else if (source != null && !file.exists()) {
          // a library jar built from its own source folders
          File nested = File.createTempFile("nested", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
          try {
            ZipOutputStream nestedOut = new ZipOutputStream(new FileOutputStream(nested));
            try {
              Set<String> nestedWritten = new HashSet<String>();
              for (File output : getOutputFolders(project, build, include)) {
                addTree(nestedOut, output, "", nestedWritten); //$NON-NLS-1$
              }
            } finally {
              FileUtils.close(nestedOut);
            }
            addFile(out, include, new FileInputStream(nested), written);
          } finally {
            FileUtils.delete(nested);
          }
        } else if (file.isDirectory()) {
          String path = include.endsWith("/") ? include : include + '/'; //$NON-NLS-1$
          addTree(out, file, path, written);
        } else if (file.isFile()) {
          addFile(out, include, new FileInputStream(file), written);
        }
      }
    } finally {
      FileUtils.close(out);
    }
  }

  /**
   * Returns the class folders of a library: its <code>output.&lt;library&gt;</code> entry, else for
   * <code>.</code> the output folders of the Java project.
   */
  private static List<File> getOutputFolders(IProject project, IBuild build, String library) throws CoreException {
    List<File> result = new ArrayList<File>();
    IBuildEntry output = build != null ? build.getEntry(IBuildEntry.OUTPUT_PREFIX + library) : null;
    if (output != null) {
      for (String token : output.getTokens()) {
        result.add(project.getFolder(token).getLocation().toFile());
      }
    } else if (DOT.equals(library) && project.hasNature(JavaCore.NATURE_ID)) {
      IJavaProject javaProject = JavaCore.create(project);
      Set<IPath> paths = new HashSet<IPath>();
      paths.add(javaProject.getOutputLocation());
      for (IClasspathEntry entry : javaProject.getRawClasspath()) {
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null) {
          paths.add(entry.getOutputLocation());
        }
      }
      for (IPath path : paths) {
        IPath location = project.getWorkspace().getRoot().getFolder(path).getLocation();
        if (location != null) {
          result.add(location.toFile());
        }
      }
    }
    return result;
  }

  private static void addTree(ZipOutputStream out, File dir, String prefix, Set<String> written) throws IOException {
    for (File child : FileUtils.listFiles(dir)) {
      String name = prefix + child.getName();
      if (child.isDirectory()) {
        addDir(out, name + '/', written);
        addTree(out, child, name + '/', written);
      } else {
        addFile(out, name, new FileInputStream(child), written);
      }
    }
  }

  private static void addDir(ZipOutputStream out, String name, Set<String> written) throws IOException {
    if (written.add(name)) {
      out.putNextEntry(new ZipEntry(name));
      out.closeEntry();
    }
  }

  /** Writes an entry once; later entries of the same name (e.g. the manifest again) are skipped. */
  private static void addFile(ZipOutputStream out, String name, InputStream in, Set<String> written)
      throws IOException {
    try {
      if (written.add(name)) {
        out.putNextEntry(new ZipEntry(name));
        FileUtils.copy(in, out);
        out.closeEntry();
      }
    } finally {
      FileUtils.close(in);
    }
  }
}

package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;
import com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationRegistry;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.model.ParIcon;
import com.zalnoren.tools.par.model.ParModel;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;

/**
 * Class for building a *.par file.
 * 
 */
public final class ParExporter {
  
  /**
   * No-op constructor.
   */
  private ParExporter() {}
  
  /**
   * Exports a *.par file.
   * 
   * @param aProject
   *          the project that contains the necessary information about the
   *          par contents. 
   * @param aParLocation
   *          a file object representing the output par file.
   * @param aProperties
   *          properties needed for signing the *.par file.
   * @param aMonitor
   *          a progress monitor.
   * @throws CoreException
   *          if the operation fails.
   */
  public static void exportPar(final IProject aProject, final File aParLocation,
                               final Map aProperties,
                               final IProgressMonitor aMonitor)
      throws CoreException {
    // Starts as null so the finally block can dispose whatever was returned. If the export throws,
    // null is passed, which disposal accepts.
    List<InstallationItem> bundleItems = null;
    try {
      bundleItems = exportParAndChildren(aProject, aParLocation, aProperties,
        aMonitor);
    } finally {
      disposeInstallationItems(bundleItems);
    }
  }
  
  /**
   * Exports a *.par file.
   * 
   * @param aProject
   *          the project that contains the necessary information about the
   *          par contents. 
   * @param aParLocation
   *          a file object representing the output par file.
   * @param aProperties
   *          properties needed for signing the *.par file.
   * @param aMonitor
   *          a progress monitor.
   * @return the installation items corresponding to the bundles in the par file
   *         that will be exported
   * @throws CoreException
   *          if the operation fails
   */
  static List<InstallationItem> exportParAndChildren(final IProject aProject,
                              final File aParLocation, final Map aProperties,
                              final IProgressMonitor aMonitor)
      throws CoreException {
    // A project without a par descriptor exports nothing and returns null.
    ParModel parModel = getModel(aProject);
    if (parModel == null) {
      return null;
    }
    // Five units: four for preparing bundles and one for packing the archive.
    SubMonitor sub = SubMonitor.convert(aMonitor,
      NLSMessages.ParExporter_TaskExport, 5);
    List<InstallationItem> bundleItems = null;
    boolean packed = false;
    try {
      ParBundle[] bundles = parModel.getBundles();
      bundleItems = buildBundles(bundles, aProject,
          aProperties, sub.newChild(4));
      // On cancellation packing is skipped, so no archive file is written.
      if (aMonitor.isCanceled()) {
        return null;
      }
      packPar(aProject, aParLocation, parModel, bundles, bundleItems);
      sub.worked(1);
      packed = true;
      return bundleItems;
    } finally {
      if (!packed) {
        disposeInstallationItems(bundleItems);
      }
      sub.done();
    }
  }
  
  /**
   * Loads a model from a project.
   * 
   * @param aProject
   *          the project containing the par model.
   * @return ParModel object, or null if the project has no par file.
   * @throws CoreException
   */
  private static ParModel getModel(final IProject aProject)
    throws CoreException {
    IFile parFile = aProject.getFile(IParConstants.PAR_PATH);
    if (!parFile.exists()) {
      return null;
    }
    return new ParModel(parFile);
  }
  
  /**
   * Prepares the bundles that will be packaged in the par file.
   * 
   * @param aBundles
   *          the bundles that will be installed to the par file.
   * @param aProject
   *          the project for the par data.
   * @param aProperties
   *          properties needed for signing the *.par file.
   * @param aMonitor
   *          a progress monitor.
   * @return a list of prepared bundles, or null if the operation is cancelled.
   * @throws CoreException
   */
  private static List<InstallationItem> buildBundles(final ParBundle[] aBundles,
                                         final IProject aProject,
                                         final Map aProperties,
                                         final IProgressMonitor aMonitor)
      throws CoreException {
    // With no bundles, an empty list is returned. The archive is still packed with descriptors,
    // icons and auto resources.
    if ((aBundles == null) || (aBundles.length == 0)) {
      return Collections.emptyList();
    }
    List<InstallationItem> bundleItems = getInstallationItems(aBundles, aProject);
    
    IStatus status = prepareBundles(bundleItems, aProperties, aMonitor);
    // An ERROR status aborts the whole export. CANCEL yields null, like a cancelled monitor.
    if (status.matches(IStatus.ERROR)) {
      throw new CoreException(status);
    }
    if (status.matches(IStatus.CANCEL)) {
      disposeInstallationItems(bundleItems);
      return null;
    }
    if (aMonitor.isCanceled()) {
      disposeInstallationItems(bundleItems);
      return null;
    }
    return bundleItems;
  }
  
  /**
   * Gathers the installation items corresponding to the bundles that will
   * be packaged in the par file.
   * 
   * @param aBundles
   *          the bundles that will be installed to the par file.
   * @param aProject
   *          the project for the par data.
   * @return a list of installation items.
   * @throws CoreException
   *           if there are problems getting the installation items
   */
  private static List<InstallationItem> getInstallationItems(final ParBundle[] aBundles,
                                                 final IProject aProject)
      throws CoreException {
    List<InstallationItem> items = new ArrayList<InstallationItem>(aBundles.length);
    BundlesProvider provider = BundlesProvider.getInstance();
    InstallationRegistry registry = InstallationRegistry.getInstance();
    for (final ParBundle bundle : aBundles) {
      final String scheme = bundle.getScheme();
      Object bundleObject = null;
      // bundles already contained in the par are skipped
      if ("par".equals(scheme)) {
        continue;
      }
      String id = bundle.getUrl();
      String bundleKey = null;
      // A "file" key is "file:<url>". An absolute path is taken from the file system, and a
      // relative path is resolved inside the project as an IFile.
      if ("file".equals(scheme)) {
        bundleKey = new StringBuilder(scheme).append(':').append(id).toString();
        IPath path = Path.fromOSString(id);
        if (path.isAbsolute()) {
          bundleObject = new File(id);
        } else {
          bundleObject = aProject.getFile(path);
        }
      } else {
        // Workspace and target bundles map to provider key prefixes. For example, url "org.x" in
        // scheme "workspace" gives "pdetarget:ws:org.x". Other schemes give "<scheme>:<url>", and
        // a null scheme becomes "null:<url>".
        if ("workspace".equals(scheme)) {
          bundleKey = new StringBuilder("pdetarget:ws:").append(id).toString();
        } else if ("target".equals(scheme)) {
          bundleKey = new StringBuilder("pdetarget:tp:").append(id).toString();
        } else {
          bundleKey = new StringBuilder(String.valueOf(scheme)).append(':').append(id).toString();
        }
        if ("maven".equals(scheme)
            && Path.fromOSString(id).isAbsolute()) {
          // if maven:file:/different/location - do not check the resolved bundles
          bundleObject = new File(id);
        } else {
          IBundle nextBundle = provider.getBundle(bundleKey);
          if (nextBundle == null) {
            // A key the provider cannot resolve fails the whole export, naming the key.
            throw Activator.newCoreException(
                NLSMessages.ParExporter_ErrorNoProvider + bundleKey, null);
          }
          bundleObject = nextBundle.getBundleObject();
        }
      }
      InstallationItem nextItem;
      // Only absolute "file" paths become a BaseFileItem directly. A relative path yields an
      // IFile, which goes through the registry like other bundle objects.
      if ("file".equals(scheme)
          && (bundleObject instanceof File)) {
        nextItem = new BaseFileItem((File) bundleObject,
          "application/java-archive");
      } else {
        nextItem = registry.getItem(bundleObject,
          "application/java-archive");
      }
      if (nextItem == null) {
        throw Activator.newCoreException(
            NLSMessages.ParExporter_ErrorNoInstallItem + bundleKey, null);
      }
      items.add(nextItem);
    }
    return items;
  }
  
  /**
   * Prepares the bundles that will be packaged in the par file.
   * 
   * @param aItems
   *          the installation items of the bundles that will be installed to
   *          the par file.
   * @param aProperties
   *          properties needed for signing the *.par file.
   * @param aMonitor
   *          a progress monitor, or null if progress reporting and cancellation
   *          are not desired.
   * @return a status, if the preparation has been canceled or completed
   *          successfully.
   */
  private static IStatus prepareBundles(final List<InstallationItem> aItems,
                        final Map aProperties, final IProgressMonitor aMonitor) {
    // The sub monitor gets one unit per item.
    InstallationItem[] items = (InstallationItem[]) aItems
        .toArray(new InstallationItem[aItems.size()]);
    SubMonitor sub = SubMonitor.convert(aMonitor, NLSMessages.ParInstallationProvider_Prepare,
        aItems.size());
    return AbstractInstallationItemProcessor.prepareItems(items, aProperties, sub);
  }
  
  /**
   * Creates a par archive to the specified location.
   * 
   * @param aProject
   *          the project containing the model of the par archive.
   * @param aParLocation
   *          the location file referring to the par file that will be created.
   * @param aParModel
   *          the model of the par archive.
   * @param aBundles
   *          an array of bundles that will be packaged in the par archive.
   * @param aBundleItems
   *          an array of prepared objects representing the bundles that will
   *          be packaged in the par archive.
   * @throws CoreException
   *          if there were problems creating the zip file.
   */
  private static void packPar(final IProject aProject, final File aParLocation,
                                     final ParModel aParModel,
                                     final ParBundle[] aBundles,
                                     final List<InstallationItem> aBundleItems)
      throws CoreException {
    String provContents = aParModel.getProvContents();
    String tgtContents = aParModel.getTgtContents();
    String mprmContents = aParModel.getMprmContents();
    // The absolute form gives relative locations a parent. A null parent, or one that cannot be
    // created, fails before any archive is opened.
    File dir = aParLocation.getAbsoluteFile().getParentFile();
    if ((dir == null) || (!dir.exists() && !dir.mkdirs())) {
      throw Activator.newCoreException(
          NLSMessages.ParImporter_ErrorMkdir + dir, null);
    }
    ParJarBuilder builder = null;
    try {
      builder = new ParJarBuilder(aParLocation);
      // packaging the bundles to the root of the par archive
      int b = 0;
      for (int i = 0; i < aBundleItems.size(); i++) {
        InstallationItem elem = aBundleItems.get(i);
        // The packed file is the item's location after preparation, not the original bundle URL.
        File file = new File(elem.getLocation());
        String name = file.getName();
        // TODO: instead of file name, use Require-Bundle/Bundle-SymbolicName
        // in order to ensure uniqueness
        builder.addFile(file, name);
        // Items pair in order with the bundles not already contained in the par.
        while ("par".equals(aBundles[b].getScheme())) {
          b++;
        }
        String ref = aBundles[b++].getName();
        String bundleName = name;
        // get bundle symbolic name; if not available use file name
        Map<String, String> manifest = loadManifest(file);
        if (manifest != null) {
          String value = ManifestUtils.getBundleSymbolicName(manifest);
          if (value != null) {
            bundleName = value;
          }
        }
        // In the target descriptor the reference becomes the entry file name. The mprm descriptor
        // gets the symbolic name, falling back to the file name when no manifest or
        // Bundle-SymbolicName is found.
        tgtContents = replaceRef(tgtContents, ref, name);
        mprmContents = replaceRef(mprmContents, ref, bundleName);
      }
      // packaging the icons to the par archive
      ParIcon[] icons = aParModel.getIcons();
      for (ParIcon icon : icons) {
        String url = icon.getUrl();
        String entryName = null;
        IPath path = Path.fromOSString(url);
        // A relative icon path inside the project keeps that path as the entry name. Otherwise
        // only the file name is used, placing the icon at the archive root.
        if (!path.isAbsolute()) {
          IFile ifile = aProject.getFile(url);
          if (ifile != null) {
            if (aProject.equals(ifile.getProject())) {
              entryName = url;
            }
            IPath location = ifile.getLocation();
            if (location != null) {
              // The URL switches to the file-system location only for reading. The descriptor
              // replacement below still matches the original icon URL.
              url = location.toPortableString();
            }
          }
        }
        File file = new File(url);
        if (entryName == null) {
          entryName = file.getName();
        }
        builder.addFile(file, entryName);
        provContents = replaceRef(provContents, icon.getUrl(), entryName);
      }
      // packaging the auto resources of the project to the par archive
      IPath projLocation = aProject.getLocation();
      // A project without a resolvable location gets no auto resources packed.
      if (projLocation != null) {
        ParAutoRes.addAutoRes(builder, new File(projLocation.toPortableString()));
      }
      // packaging the provisioning description to the par archive
      builder.addFile(getInputStream(provContents), aParModel.getProvPath());
      builder.addFile(getInputStream(tgtContents), aParModel.getTgtPath());
      builder.addFile(getInputStream(mprmContents), aParModel.getMprmPath());
      builder.close();
    } catch (CoreException cex) {
      if (builder != null) {
        builder.close();
      }
      // On failure the partial archive is deleted before rethrowing.
      aParLocation.delete();
      throw cex;
    }
  }
  
  /**
   * Loads the manifest of a bundle (directory or jar)
   * 
   * @param aLocation the location of the bundle
   * @return a map containing the loaded manifest (may be null) 
   */
  private static Map<String, String> loadManifest(final File aLocation) {
    ZipFile jarFile = null;
    InputStream manifestStream = null;
    try {
      // Only an existing *.jar file is read as a zip. Anything else is treated as a directory
      // bundle holding META-INF/MANIFEST.MF; for a non-jar file that lookup finds nothing and null
      // is returned.
      String extension = new Path(aLocation.getName()).getFileExtension();
      if ((extension != null) && extension.equals("jar") && aLocation.isFile()) { //$NON-NLS-1$
        jarFile = new ZipFile(aLocation, ZipFile.OPEN_READ);
        ZipEntry manifestEntry = jarFile.getEntry(JarFile.MANIFEST_NAME);
        if (manifestEntry != null) {
          manifestStream = jarFile.getInputStream(manifestEntry);
        }
      } else {
        File file = new File(aLocation, JarFile.MANIFEST_NAME);
        if (file.exists()) {
          manifestStream = new FileInputStream(file);
        }
      }
    } catch (IOException ioEx) {
      // ignore this error
    }
    
    // Without a manifest, the zip is closed and null is returned.
    if (manifestStream == null) {
      FileUtils.close(jarFile);
      return null;
    }
    
    try {
      // A parse failure also yields null, so the caller falls back to the file name.
      return ManifestElement.parseBundleManifest(manifestStream, null);
    } catch (IOException ioEx) {
      // ignore this error
      // the error should be handled somewhere else
    } catch (BundleException bEx) {
      // the error should be handled somewhere else 
    } finally {
      FileUtils.close(jarFile);
    }
    
    return null;
  }
  
  /**
   * Replaces the first occurrence of a certain ref in a content data.
   * 
   * @param aContent
   *          the content data.
   * @param aRef
   *          the reference that should be replaced.
   * @param aName
   *          the value that should be used for replacing.
   * @return the new content data contained in a String object.
   */
  private static String replaceRef(final String aContent,
                                   final String aRef, final String aName) {
    String content = aContent;
    int index = content.indexOf(aRef);
    // Only the first occurrence is replaced, and an absent ref leaves the content unchanged.
    // Example: "x a.jar a.jar" with ref "a.jar" and name "b.jar" gives "x b.jar a.jar". An empty
    // ref matches at index 0, so the name is prepended.
    if (index != -1) {
      content = new StringBuilder(content.substring(0, index)).append(aName)
          .append(content.substring(index + aRef.length())).toString();
    }
    return content;
  }
  
  /**
   * Creates an input stream based on the specified string.
   * 
   * @param aContents
   *          a string containing the data.
   * @return the newly created ByteArrayInputStream.
   */
  private static ByteArrayInputStream getInputStream(final String aContents) {
    byte[] buf;
    try {
      // UTF-8 support is required on every Java platform, so the default-charset fallback is not
      // expected to run.
      buf = aContents.getBytes("UTF8");
    } catch (UnsupportedEncodingException ueEx) {
      buf = aContents.getBytes();
    }
    return new ByteArrayInputStream(buf);
  }
  
  /**
   * Dispose the installation items representing the bundles from the par archive
   * 
   * @param aBundleItems
   *          the list of installation items to dispose
   */
  static void disposeInstallationItems(final List<InstallationItem> aBundleItems) {
    // Null is accepted because the export returns null when no model exists or on cancellation.
    if (aBundleItems != null) {
      for (InstallationItem item : aBundleItems) {
        item.dispose();
      }
    }
  }
}

/*
 * Models a subsystem archive that is referenced by a location, and resolves that location to a
 * local file. getFile resolves a relative location against the folder of the owning image
 * description, and treats any other location as a file URI. toString, equals and hashCode all use
 * that resolved file. The symbolic name, version and type getters share one lazy parse of the
 * archive manifest. setParent turns an absolute location into one relative to the attached image,
 * unless the image location uses the runtime or workspace scheme.
 */
package com.zalnoren.tools.builder.core.subsystem.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.osgi.framework.BundleException;

final class SubsystemFileModelImpl extends AbstractSubsystemModel implements SubsystemFileModel {

  /**
   * Set on every path through parseArchive, including a missing file or a parse failure, so the
   * archive is read at most once.
   */
  private boolean isParsed;
  private String symName;
  private String version;
  private String type;

  public SubsystemFileModelImpl(ComponentBase element) {
    super(element);
  }

  public SubsystemFileModelImpl(String location) {
    super(location);
  }

  /**
   * Returns null when a relative location has no image description, or the image has no location.
   * It also returns null when an absolute location is not a valid URI or cannot be used as a file
   * URI, since both exceptions are swallowed.
   */
  public File getFile() {
    File resource = null;
    String url = getLocation();
    try {
      boolean isRelative = ModelHelper.isRelativePath(url);
      if (isRelative) {
        //a relative path is specified
        ImageDescription desc = getImageDescription();
        if (desc == null)
          return null;
        String imagePath = desc.getLocation();
        if (imagePath == null)
          return null;
        //get the containing folder of the image description
        imagePath = ModelHelper.getContainingFolder(imagePath).toString();
        //construct the absolute path of the bundle
        resource = ModelHelper.resolveToFile(ModelHelper.getAbsolutePath(url, imagePath));
      } else
        resource = new File(new URI(url));
    } catch (URISyntaxException e) {
    } catch (IllegalArgumentException e) {
    }
    //this expected and possible behavior
    return resource;
  }

  public String getSymbolicName() {
    // The getters test symName instead of isParsed, but parseArchive returns at once when it has
    // already run, so a null name causes no second read.
    if (symName == null)
      parseArchive();
    return symName;
  }

  public String getVersion() {
    if (symName == null)
      parseArchive();
    return version;
  }

  public String getBundleType() {
    if (symName == null)
      parseArchive();
    // When the archive declares no Subsystem-Type, or could not be read, the type falls back to
    // the application type.
    return type != null ? type : "osgi.subsystem.application";
  }

  @Override
  public String toString() {
    File resource = getFile();
    if (resource != null)
      return resource.getAbsolutePath();
    return getLocation();
  }

  @Override
  public boolean equals(Object aObj) {
    if (!(aObj instanceof SubsystemFileModel))
      return false;
    File resource = getFile();
    // A model whose file cannot be resolved compares equal to nothing.
    return resource != null ? resource.equals(((SubsystemFileModel) aObj).getFile()) : false;
  }

  @Override
  public int hashCode() {
    File resource = getFile();
    // When no file resolves, the hash comes from the superclass, so it stays consistent with
    // equals returning false.
    return resource != null ? resource.hashCode() : super.hashCode();
  }

  @Override
  public void setParent(ComponentBase parent) {
    super.setParent(parent);
    ImageDescription image = getImageDescription();
    if (image == null)
      return;
    String imageLocation = image.getLocation();
    if (imageLocation == null)
      return;
    String bundleLocation = getLocation();
    boolean isRelative = ModelHelper.isRelativePath(bundleLocation);
    // Only absolute bundle locations are rewritten, and only when the image location parses as a
    // URI; otherwise the location is left as it was.
    if (isRelative)
      //relative bundle paths are kept as they are
      return;
    //the bundle path is absolute
    try {
      URI uri = new URI(imageLocation);
      String scheme = uri.getScheme();
      if ("runtime".equals(scheme)) {
        //don't change location for runtime images
        return;
      }
      if ("workspace".equals(scheme)) {
        //don't change location for workspace images
        return;
      }
      // For a file image, the file name is cut off so the bundle path becomes relative to the
      // folder: "file:/a/b/subsystem.xml" becomes "file:/a/b". Other schemes use the full image
      // location as the base.
      if ("file".equals(scheme))
        //strip the last part of the path
        imageLocation = imageLocation.substring(0, imageLocation.lastIndexOf('/'));
      //construct the relative path of the bundle
      bundleLocation = ModelHelper.getRelativePath(bundleLocation, imageLocation).toString();
      //reset the bundle location to be relative
      setLocation(bundleLocation);
    } catch (URISyntaxException e) {
    }
  }

  private void parseArchive() {
    if (isParsed)
      return;

    final File bundleFile = getFile();
    if (bundleFile == null) {
      isParsed = true;
      return;
    }

    Map<String, String> man;
    try {
      // A BundleException leaves all three fields null, so the getters return null and the
      // application default type.
      man = SubsystemUtil.parseArchiveManifest(bundleFile, true);
      if (man == null)
        return;
      symName = SubsystemUtil.parseHeader(man, "Subsystem-SymbolicName");
      version = SubsystemUtil.parseHeader(man, "Subsystem-Version");
      type = SubsystemUtil.parseHeader(man, "Subsystem-Type");
    } catch (BundleException e) {
      //nothing to do here
    } finally {
      isParsed = true;
    }
  }
}

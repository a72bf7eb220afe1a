package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Generates images from an installed runtime.
 */
public class ImageGeneratorImpl  {

  /** The installation. */
  private InstallationData install;
  
  /** The builder SPI callbacks. */
  private ImageBuilderSpi ibCallback;
  
  /** The map of generic platform models for each platform. */
  private Map<String, PlatformComponent> emulatorPlatforms;
  
  /**
   * Validates the image description and exports the image in the requested format.
   */
  public IStatus generateImage(ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor) {
    try {
      // The progress monitor is always marked done in the finally block, whatever the outcome.
      SubMonitor sub = SubMonitor.convert(monitor, "Generating image...", 100);
      
      sub.setTaskName("Validating the image description");
      DescriptionValidator dv = new DescriptionValidator(install, description, parameters);
      List<ValidationStatus> status = dv.validate();
      // Only an error-level status stops generation. Warnings and informational statuses are
      // ignored.
      for (ValidationStatus vs : status) {
        // severity 4 is an error
        if (vs.getSeverity() == ValidationStatus.ERROR) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                            "Image validation failed");
        }
      }
      
      AbstractImageExporter exporter = null;
      try {
        // Any format other than "directory" or "apk", including a missing one, produces an
        // archive.
        String format = (String) parameters.get("target.image.output.format");
        if ("directory".equals(format)) {
          exporter = new DirectoryExporter(description, parameters, install, dv.getExcludedPackageIds(), 
                                           ibCallback, monitor);
        } else if ("apk".equals(format)) {
          exporter = new AndroidExporter(description, parameters, install, dv.getExcludedPackageIds(), 
              ibCallback, monitor);
        } else {
          exporter = new ArchiveExporter(description, parameters, install, dv.getExcludedPackageIds(), 
                                         ibCallback, monitor);
        }
      } catch (Exception e) {
        return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                          "Failed to initialize image generator: " + e.getMessage(), e);
      }
      return exporter.export();
    } finally {
      System.gc();
      if (monitor != null) {
        monitor.done();
      }
    }
  }

  /**
   * Returns a copy, or an empty list before initialize has loaded an installation.
   */
  public List<VMComponent> getIncludedVMs() {
    if (install == null || install.getJres() == null) {
      return Collections.emptyList();
    }
    List<VMComponent> res = new ArrayList<VMComponent>();
    res.addAll(install.getJres());
    return res;
  }
  
  /**
   * Returns null, not an empty list, before initialize.
   */
  public List<PlatformComponent> getSupportedPlatforms() {
    if (install == null) {
      return null;
    }
    return install.getSupportedPlatforms();
  }
  
  public List<ScriptComponent> getSupportedVM(PlatformComponent platform) {
    if (install == null) {
      return null;
    }
    return install.getSupportedVms(platform);
  }

  /**
   * Loads the installation data of the runtime.
   * 
   * @param builderSpi
   *          the builder's SPI implementation
   * @param parameters
   *          a map with options
   * @param monitor
   *          the progress monitor
   * @throws CoreException
   *           in case the runtime cannot be loaded
   */
  public void initialize(ImageBuilderSpi builderSpi, Map<String, Object> parameters, 
                         IProgressMonitor monitor) throws CoreException {
    // Only the first successful call takes effect. Later calls ignore their SPI and parameters.
    if (install != null) {
      return;
    }
    this.ibCallback = builderSpi;

    File productInstallation = new File((String) parameters.get("com.zalnoren.tools.builder.runtimeLocation"));

    try {
      install = InstallationDataFactory.getData(productInstallation);
    } catch (Exception e) {
      throw new CoreException(new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                              1, "OSGi Runtime cannot be loaded: " + e.getMessage(), 
                              e));
    }
  }

  /**
   * Validates the provided image description.
   * 
   * @param description
   *          the image description that needs to be validated
   * @param params
   *          additional option values
   * @return a list of validation statuses.
   */
  public List<ValidationStatus> validateDescription(ImageDescription description,
                                                    Map<String, Object> params) {
    // Called before initialize, this passes a null installation to the validator.
    DescriptionValidator validator = new DescriptionValidator(install, description, params);
    return validator.validate();
  }

  /**
   * Initializes a generic image model which include all components required
   * that need to be satisfied for a given target platform. A generic target platform means
   * that all target specific components are omitted.
   * 
   * @param osName
   *          the required OS - a String object or null value if any os is
   *          allowed.
   * @param osArch
   *          the required architecture - a String object or null value if any
   *          architecture is allowed.
   * @return the generic platform model
   * @throws CoreException in case of any error
   */
  public synchronized PlatformComponent getEmulatorPlatform(String osName, String osArch) throws CoreException {
    // The key is the plain concatenation, e.g. "linux" and "x86" give "linuxx86". A null argument
    // contributes the text "null".
    String key = osName + osArch;
    if (emulatorPlatforms == null) {
      emulatorPlatforms = new HashMap<String, PlatformComponent>();
    } else if (emulatorPlatforms.containsKey(key)) {
      return emulatorPlatforms.get(key);
    }

    Os osComp = osName == null ? Os.COMMON : Os.getOs(osName);
    Cpu cpuComp = osArch == null ? Cpu.COMMON : Cpu.getCpu(osArch);

    PlatformModelImpl result = PlatformModelFactory.getModel(osComp, cpuComp, null);
    // A toolchain is looked up only when both OS and architecture are given.
    if (osName != null && osArch != null) {
      // The first generic matching platform that carries a toolchain wins, and the label exits
      // both loops at once.
      l1:
      for (PackageData pd : install.getPackages()) {
        if (pd.getPlatforms() != null) {
          for (PlatformModelImpl pm : pd.getPlatforms()) {
            if (pm.matches(result)) {
              // search for toolchain component
              if (pm.getAttribute("com.zalnoren.tools.builder.toolchain") != null) {
                // in case of generic platform component - set this as result.
                if (pm.isGeneric()) {
                  result.setAttribute("com.zalnoren.tools.builder.toolchain", 
                                      pm.getAttribute("com.zalnoren.tools.builder.toolchain"));
                  break l1;
                }
              }
            }
          }
        }
      }
    }
    // The result is cached even when no toolchain was found, so later package changes are not
    // picked up.
    emulatorPlatforms.put(key, result);
    return result;
  }
  
}

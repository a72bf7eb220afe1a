/*
 * Builds and checks the image description for an emulator launch from a launch configuration, and
 * records which bundles went into the last target image. loadDescription picks the description
 * source from the bundles template attribute. validateImageDescription maps the configuration's
 * JRE to a short VM type with getVMType, picks the matching script component, and uses addModels
 * to swap in new platform, script and VM components before running the builder's validation.
 * storeTargetBundles writes one "name version [startLevel]" line per bundle to
 * machine/bin/target_bundles.txt under the target directory, and needsClearStorage compares that
 * file with a freshly computed list. So storeTargetBundles must run after an image is built, or
 * the next check always reports a change.
 */
package com.zalnoren.tools.mbs.internal.device;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.builder.model.ScriptModel;
import com.zalnoren.tools.builder.model.VMModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.internal.editor.Utils;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.mbs.internal.MBSPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.internal.launching.StandardVMType;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall3;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

/**
 * Static-only utility; the private constructor below prevents instances.
 */
public final class Helper {
  
  /**
   * Sent as the target.image.output.format build parameter in validateImageDescription.
   */
  private static final String IMAGE_OUTPUT_FORMAT = "directory";
  
  /**
   * File name under <targetDir>/machine/bin/, written by storeTargetBundles and read back by
   * getTargetBundles, one bundle entry per line.
   */
  private static final String TARGET_BUNDLES_FILE = "target_bundles.txt";

  /**
   * Short VM type ids returned by getVMType; validateImageDescription compares them with the ids
   * of the platform's supported script components.
   */
  private static final String JVM_CVM = "cvm";
  private static final String JVM_J9 = "j9";
  private static final String JVM_PERC = "perc";
  private static final String JVM_JDK = "jdk";
  private static final String JVM_SKELMIR = "ceej";

  private static final String OS_ARCH = "os.arch";

  /**
   * os.arch is the only property asked of the VM; its value selects the emulator platform.
   */
  private static final String[] SYSTEM_PROPERTIES = new String[] { OS_ARCH };
  
  /**
   * Architecture used when the VM cannot report its own system properties.
   */
  private static final String DEFAULT_ARCH = "x86";
  
  private Helper() {
    // no instances
  }
  
  public static ImageDescriptionModel loadDescription(
      ILaunchConfiguration configuration, ImageBuilder builder) {
    try {
      String bundlesTemplate = configuration.getAttribute(
          "mtoolkit.rlauncher.mbsemulator.bundles.template", "");
      
      // the default platform bundles
      if ("<Default>".equals(bundlesTemplate)) {
        return createDefaultTemplate(builder);
      } else if ("".equals(bundlesTemplate)) {
        // the bundles are stored within the launch configuration
        String bModelsString = configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.bundles", "");
        // No stored description text gives an empty description instead of parsing empty input.
        if (bModelsString == null || bModelsString.length() <= 0) {
          return ModelFactory.createDescription();
        }
        // The image base is handed to the builder with the stream; it is null when the attribute
        // is absent.
        String imagePath = configuration.getAttribute("mtoolkit.rlauncher.mbsemulator.imagebase",
            (String) null);
        // getBytes uses the platform default charset to turn the stored text back into bytes.
        final InputStream stream = new ByteArrayInputStream(
            bModelsString.getBytes());
        return builder.createDescription(stream, imagePath);
        
      } else if ("<none>".equals(bundlesTemplate)) {
        // no bundles
      } else {
        // the bundles are to be found on the file system
        ImageDescriptionModel desc = findDescriptionTemplate(bundlesTemplate, builder);
        if (desc == null) {
          // Reached only when no built-in location matches; a bad URI, a non-file URI or a missing
          // file gives null here.
          desc = findExternalDescription(bundlesTemplate, builder);
        }
        
        if (desc != null) {
          return desc;
        }
      }
    } catch (CoreException e) {
      MBSPlugin.error(e.getMessage(), e);
    }
    return ModelFactory.createDescription();
  }

  /**
   * Resolves the configuration's JRE and reduces it to a short type with getVMType. It then looks
   * up the emulator platform for the current OS and the VM's os.arch and takes the supported
   * script component whose id equals that type. Example: a standard VM whose launcher name does
   * not start with j9 gives "jdk" when a J2SE environment is registered, so the platform must list
   * a script component with id "jdk" or the call throws.
   */
  public static ImageDescriptionModel validateImageDescription(
      ILaunchConfiguration configuration,
      String imageBase, ImageBuilder imageBuilder,
      List<ValidationStatus> validationResult) throws CoreException {
    IVMInstall vm = JavaRuntime.computeVMInstall(configuration);
    if (vm == null) {
      throw new CoreException(MBSPlugin
          .newStatus(
              IStatus.ERROR,
              "The specified JRE installation does not exist",
              null));
    }
    String vmType = getVMType(vm);
    String vmHome = getVMHome(vm);
    Map systemProps = getSystemProperties(vm);
    Map<String, Object> parameters = new HashMap<String, Object>();
    ScriptComponent selectedComponent = null;
    
    PlatformComponent platform = imageBuilder.getEmulatorPlatform(
        getCurrentOS(), (String) systemProps.get(OS_ARCH));
    if (platform != null) {
      List<ScriptComponent> sVMs = imageBuilder.getSupportedVMs(platform);
      if (sVMs != null) {
        for (Iterator iterator = sVMs.iterator(); iterator.hasNext();) {
          ScriptComponent scriptComponent = (ScriptComponent) iterator.next();
          String scriptId = scriptComponent.getId();
          if (vmType.equals(scriptId)) {
            selectedComponent = scriptComponent;
            break;
          }
        }
      }
    }
      
    // Also reached when no platform matched or the platform lists no supported VMs, since the
    // search loop never ran.
    if (selectedComponent == null) {
      throw new CoreException(MBSPlugin
          .newStatus(
              IStatus.ERROR,
              "Cannot determine script component for the selected JRE type: "
                  + vmType, null));
      
    }
    // The VM model is built from the install path, marked as an external JRE and tied to the
    // chosen script through that script's idAttribute value.
    VMModel vmmodel = ModelFactory.createVM(vmHome);
    vmmodel.setAttribute("com.zalnoren.tools.builder.externalJre", Boolean.TRUE);
    vmmodel.setAttribute("com.zalnoren.tools.builder.scriptReference",
        selectedComponent.getAttribute("com.zalnoren.tools.builder.idAttribute"));
    
    // addModels reloads the description from the configuration, strips its platform, script and VM
    // components, and adds fresh ones built from these arguments.
    ImageDescriptionModel description = addModels(
        configuration, platform, selectedComponent, vmmodel, imageBuilder);
    
    description.setAttribute(
        "com.zalnoren.tools.builder.includeTooling", Boolean.TRUE);
    description.setAttribute(
        "com.zalnoren.tools.builder.includemBSA", Boolean.TRUE);
    
    String launchConfigurationType = configuration.getType().getIdentifier();
    
    // The test environment is included for every launch type except remote OSGi.
    if (!"org.eclipse.jdt.launching.remoteOsgi".equals(launchConfigurationType)) {
      description.setAttribute("include.test.environment",
          Boolean.TRUE);
    }
    
    // Build parameters: image goes to imageBase, in directory form, built as an emulator image.
    parameters.put("target.image.output.location", imageBase);
    parameters.put("target.image.output.format", IMAGE_OUTPUT_FORMAT);
    parameters.put("generate.emulator.image", Boolean.TRUE);
    
    List<ValidationStatus> result = imageBuilder
        .validateDescription(description, parameters);
    for (Iterator iterator = result.iterator(); iterator.hasNext();) {
      ValidationStatus vs = (ValidationStatus) iterator.next();
      validationResult.add(vs);
      // Statuses are copied before the severity check, so the caller's list keeps every status up
      // to and including the first ERROR; later ones are not collected.
      if (vs.getSeverity() == IStatus.ERROR) {
        throw new CoreException(MBSPlugin.newStatus(
            IStatus.ERROR, vs.getMessage(), null));
      }
    }
    return description;
  }

  /**
   * Overwrites the bundle list file with the current configuration's bundles, each line ending in
   * CRLF, so a later needsClearStorage can spot changes. Any failure, such as a missing
   * machine/bin directory, only logs a warning and leaves no updated file.
   */
  public static void storeTargetBundles(String targetDir, ILaunchConfiguration configuration, ImageBuilder builder) {
    List<String> bundles = getModelBundles(configuration, builder);
    File file = new File(targetDir + "/machine/bin/" + TARGET_BUNDLES_FILE);
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new FileWriter(file));
      for (String bName : bundles) {
        bw.write(bName + "\r\n");
      }
    } catch (Exception e) {
      MBSPlugin.warning("Unable to store targetbundles", null);
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * Returns true when the stored list is missing, empty or unreadable, has a different size, or
   * differs at any position. Order matters, so the same bundles in another order count as a
   * change. Example: stored "a 1.0.0 [3]" against model "a 1.0.0 [4]" gives true, because the
   * start level is part of each entry.
   */
  public static boolean needsClearStorage(ILaunchConfiguration configuration, String targetDir, ImageBuilder builder) {
    List<String> targetBundles = getTargetBundles(configuration, targetDir);
    if (targetBundles == null || targetBundles.isEmpty()) {
      return true;
    }
    List<String> modelBundles = getModelBundles(configuration, builder);
    if (targetBundles.size() != modelBundles.size()) {
      return true;
    } else {
      final Iterator<String> modelBundlesIt = modelBundles.iterator();
      final Iterator targetBundlesIt = targetBundles.iterator();
      // The sizes are equal here, so stepping both iterators together never runs past the end of
      // the model list.
      while (targetBundlesIt.hasNext()) {
        final String tb = (String) targetBundlesIt.next();
        final String mb = modelBundlesIt.next();
        if (!tb.equals(mb)) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Reads the stored list line by line; readLine drops the CRLF written by storeTargetBundles, so
   * entries compare directly with getModelBundles output. A missing file gives an empty list,
   * which needsClearStorage treats as needing a clear.
   */
  private static List<String> getTargetBundles(ILaunchConfiguration configuration, String targetDir) {
    List<String> loadedSymbolicNames = new ArrayList<String>();
    BufferedReader reader = null;
    try {
      File file = new File(targetDir + "/machine/bin/" + TARGET_BUNDLES_FILE);
      if (!file.exists()) {
        return loadedSymbolicNames;
      }
      reader = new BufferedReader(new FileReader(file));
      String line;
      while ((line = reader.readLine()) != null) {
        loadedSymbolicNames.add(line);
      }

    } catch (IOException e) {
      // Lines read before the error are discarded, so a failed read is never taken for a shorter
      // valid list.
      loadedSymbolicNames = new ArrayList<String>();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    return loadedSymbolicNames;
  }
 
  /**
   * Compares id exactly with each built-in description's location and builds the first match; null
   * when none matches.
   */
  private static ImageDescriptionModel findDescriptionTemplate(String id,
      ImageBuilder builder) {
    // look for built in templates
    List<ImageDescription> descriptions = builder.listDescriptions();
    for (ImageDescription description : descriptions) {
      if (id.equals(description.getLocation())) {
        return builder.createDescription(description);
      }
    }
    return null;
  }

  /**
   * new File(uri) throws IllegalArgumentException for a URI that is not an absolute hierarchical
   * file URI; that, bad syntax and a missing file all give null. A CoreException from parsing
   * still propagates, and the stream is closed in either case.
   */
  private static ImageDescriptionModel findExternalDescription(
    String location, ImageBuilder builder) throws CoreException {
    try {
      URI uri = new URI(location);
      File imageFile = new File(uri);
      FileInputStream stream = new FileInputStream(imageFile);
      try {
        return builder.createDescription(stream,
          uri.toString());
      } finally {
        FileUtils.close(stream);
      }
    } catch (URISyntaxException e) {
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /**
   * Each target platform bundle is added to the description before it is initialized against it;
   * the bundle models are sorted once all are in.
   */
  private static ImageDescriptionModel createDefaultTemplate(ImageBuilder builder) {
    ImageDescriptionModel descr = ModelFactory.createDescription();
    List<BundleModel> bModels = Utils.getTargetPlatformBundles();
    for (BundleModel bModel : bModels) {
      descr.addComponent(bModel);
      builder.initializeComponent(bModel, descr);
    }
    ModelHelper.sortBundleModel(descr, true);
    return descr;
  }
  
  /**
   * Existing platform, script and VM components are removed first, so the result holds only the
   * ones passed here; each new model is initialized against the description before being added,
   * and a null argument is skipped.
   */
  private static ImageDescriptionModel addModels(ILaunchConfiguration configuration, PlatformComponent platform,
      ScriptComponent script, VMComponent vm, ImageBuilder imageBuilder) {
    ImageDescriptionModel model = loadDescription(configuration, imageBuilder);
    removeUnnecessaryComponents(model);
    
    if (platform != null) {
      PlatformModel platformModel = ModelFactory.createPlatform(platform);
      imageBuilder.initializeComponent(platformModel, model);
      model.addComponent(platformModel);
    }
    if (script != null) {
      ScriptModel scriptModel = ModelFactory.createScript(script);
      imageBuilder.initializeComponent(scriptModel, model);
      model.addComponent(scriptModel);
    }
    if (vm != null) {
      final VMModel vmmodel = ModelFactory.createVM(vm);
      imageBuilder.initializeComponent(vmmodel, model);
      model.addComponent(vmmodel);
    }

    return model;
  }
  
  /**
   * Removes each component whose type is the script, JVM or platform type; bundle components stay.
   */
  private static void removeUnnecessaryComponents(ImageDescriptionModel model) {
    List<Component> components = model.getComponents();
    for (Component component : components) {
      String type = component.getType();
      if ("com.zalnoren.tools.builder.script".equals(type) || "com.zalnoren.tools.builder.jvmComponent".equals(type)
          || "com.zalnoren.tools.builder.platformComponent".equals(type)) {
        model.removeComponent((ComponentModel) component);
      }
    }
  }

  /**
   * Returns the absolute install path; an install with no location is an error rather than a null
   * home.
   */
  private static String getVMHome(IVMInstall vm) throws CoreException {
    File installLocation = vm.getInstallLocation();
    if (installLocation == null) {
      throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
          "Cannot determine the install location of the selected JRE", null));
    }
    return installLocation.getAbsolutePath();
  }

  /**
   * Known launching type ids map straight to a short type. A standard VM is j9 when its launcher
   * file name starts with "j9", otherwise jdk if any J2SE environment is registered. An EE VM is
   * j9 only when its VM id has the personal11 prefix. Every other case ends in the "Unrecognized"
   * error.
   */
  private static String getVMType(IVMInstall vm) throws CoreException {
    if (vm == null) {
      throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
          "Not defined JVM", null));
    }
    IVMInstallType installType = vm.getVMInstallType();
    if (installType == null) {
      throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
          "Could not find VM Type", null));
    }
    String type = installType.getId();
    if (type == null) {
      throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
          "VM ID can not be null", null));
    } else if (type.equals("com.zalnoren.eclipse.launching.skelmir.SkelmirType")) {
      return JVM_SKELMIR;
    } else if (type.equals("com.zalnoren.eclipse.launching.perc.PercType")) {
      return JVM_PERC;
    } else if (type.equals("com.zalnoren.eclipse.launching.cvm.CVMType")) {
      return JVM_CVM;
    } else if (type.equals("com.ibm.ive.internal.j9.launcher.J9VMType")) {
      return JVM_J9;
    } else if (isStandardVM(installType)) {
      File exeFile = StandardVMType.findJavaExecutable(vm.getInstallLocation());
      String exeName = exeFile.getAbsolutePath();
      // Keeps only the file name after the last separator, e.g. a path ending in bin/j9.exe
      // becomes "j9.exe", which matches the j9 check.
      if (exeName.indexOf(File.separator) >= 0) {
        exeName = exeName.substring(exeName.lastIndexOf(File.separator) + 1);
      }
      if (exeName.startsWith(JVM_J9)) {
        return JVM_J9;
      }

      // Checks whether any registered execution environment id starts with J2SE, not which
      // environments this VM itself supports.
      IExecutionEnvironment[] envs = JavaRuntime
          .getExecutionEnvironmentsManager().getExecutionEnvironments();
      for (int i = 0; i < envs.length; i++) {
        if (envs[i].getId().startsWith("J2SE")) {
          return JVM_JDK;
        }
      }
    } else if (type.equals("org.eclipse.jdt.launching.EEVMType")) {
      String id = vm.getId();
      if (id.startsWith("com.zalnoren.jvm.personal11")) {
        return JVM_J9;
      }
    }
    throw new CoreException(MBSPlugin.newStatus(IStatus.ERROR,
        "Unrecognized Runtime JRE type \"" + type + "\"", null));
  }
  
  /* A report of bundles will look like:
   * com.zalnoren.tools.launcher 1.0.0 [3]
   */
  private static List<String> getModelBundles(ILaunchConfiguration configuration, ImageBuilder builder) {
    ImageDescriptionModel model = loadDescription(configuration, builder);
    List<String> bundleNames = new ArrayList<String>();
    if (model != null) {
      List<BundleModel> modelBundles = model.getComponents(BundleModel.class);
      for (BundleModel bundleModel : modelBundles) {
        String name = bundleModel.getSymbolicName() + "";
        name += (" " + bundleModel.getVersion()); 
        name += " [" + bundleModel.getStartLevel() + "]";
        bundleNames.add(name);
      }
      return bundleNames;
    } else {
      return bundleNames;
    }
    
  }
  
  /**
   * Helper method which provides system properties of the <code>IVMInstall</code>.
   * If unable to get the properties from the VM itself, return default "dummy"
   * properties.
   */
  private static Map getSystemProperties(IVMInstall aVmInstall) {
    Map vmProps = null;
    if (aVmInstall instanceof IVMInstall3) {
      try {
        vmProps = ((IVMInstall3) aVmInstall).evaluateSystemProperties(SYSTEM_PROPERTIES,
            null);
      } catch (CoreException e) {
        // do nothing
      }
    }
    // Example: a VM that cannot be queried is treated as x86, so the emulator platform is looked
    // up for x86 whatever its real architecture.
    if (vmProps == null) {
      // failed to get the real sys properties. create some
      vmProps = new HashMap(2, 1);
      vmProps.put(OS_ARCH, DEFAULT_ARCH);
    }
    return vmProps;
  }
  
  /**
   * Checks if the specified <code>aVmInstall</code> is a standard VM.
   */
  private static boolean isStandardVM(IVMInstallType aVmInstall) {
    String name = aVmInstall.getName();
    if ("Standard VM".equals(name)
        || "MacOS X VM".equals(name)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the current platform's OS representation.
   */
  private static String getCurrentOS() {
    if (PlatformUtils.isWindows()) {
      return "win32";
    } else if (PlatformUtils.isLinux()) {
      return "linux";
    } else if (PlatformUtils.isMacOSX()) {
      return "macosx";
    }
    
    return null;
  }
}

package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ResourceComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.core.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemBundleModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.generator.components.Javalib;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.ParsedBundleInfo;
import com.zalnoren.tools.builder.generator.components.SDKBundle;
import com.zalnoren.tools.builder.generator.components.Script;
import com.zalnoren.tools.builder.generator.impl.bootini.BootIniGenerator;
import com.zalnoren.tools.builder.generator.impl.bootini.SubsystemIniGenerator;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;
import com.zalnoren.tools.common.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Represents a file package generator - an implementation-specific abstraction
 * of the resource copying and Initialization data generation capabilities.
 */
public abstract class AbstractImageExporter {
  
  /**
   * The folder containing the JREs
   */
  public static final String JRE_DIR = "jvms";
  
  /**
   * The runtime folder
   */
  public static final String RUNTIME_DIR = "machine";
  
  /**
   * The folder containing the subsystems
   */
  public static final String SUBSYSTEMS_DIR = "subsystems";
  
  /**
   * The base for all VM-specific scripts
   */
  public static final String SCRIPT_BASE = "bin/vms";
  
  /**
   * The name of the generated boot.ini
   */
  protected static final String BOOT_INI_NAME = "boot.ini";
  
  /**
   * The name of the generated subsystem boot file
   */
  protected static final String SUBSYSTEM_INI_NAME = "subsystemBoot.txt";

  
  private static final String ELF_HEADER = "ELF";
  
  private static final String SH_HEADER = "#!"; 
  
  private static final List<String> SCRIPT_EXTS = Arrays.asList(".sh", ".pl", ".py", ".php");
  
  private final ImageDescription image;
  
  private final IProgressMonitor monitor;
  
  private final ImageBuilderSpi ibCallback;
  
  private final Map<String, Object> options;
  
  private final List<ScriptComponent> selectedVms;
  private final List<PlatformComponent> platforms;

  private final List<BundleComponent> bundles;
  
  private final List<ResourceComponent> resources;
  
  private final List<SubsystemBundleModel> subsystems;

  /**
   * The JREs to add
   */
  protected List<VMComponent> jres;
  
  /**
   * The installation to export
   */
  protected InstallationData install;

  /**
   * Packages to add
   */
  protected List<PackageData> packages;

  /**
   * Post-processor registry
   */
  protected PostProcessorRegistry pproc;
  
  /**
   * <code>true</code> to generate an emulator image, <code>false</code> otherwise
   */
  protected boolean emulator;
  
  /**
   * Creates new instance of <code>AbstractImageExporter</code>.
   * 
   * @param image the image to export
   * @param options the export options
   * @param install installation data object
   * @param excludedPackageIds list of packages which should be excluded from the image
   * @param builder the <code>ImageBuilderSpi</code> implementation to use
   * @param monitor the progress monitor to use
   * @throws Exception if anything goes wrong, e.g. invalid component specification
   */
  AbstractImageExporter(ImageDescription image, Map<String, Object> options, 
      InstallationData install, List<String> excludedPackageIds, ImageBuilderSpi builder, 
      IProgressMonitor monitor) throws Exception {
    this.install = install;
    this.ibCallback = builder;
    this.options = options;
    this.image = image;
    this.monitor = monitor;
    
    jres = image.getComponents(VMComponent.class);
    platforms = image.getComponents(PlatformComponent.class);
    selectedVms = image.getComponents(ScriptComponent.class);
    bundles = image.getComponents(BundleComponent.class);
    resources = image.getComponents(ResourceComponent.class);
    subsystems = image.getComponents(SubsystemBundleModel.class);
    this.emulator = Boolean.TRUE.equals(options.get("generate.emulator.image"));
    addRuntimeBundles(options);
    if (excludedPackageIds != null && excludedPackageIds.size() != 0) {
        packages = new ArrayList<PackageData>();
        for (PackageData pd : install.getPackages()) {
            if (!excludedPackageIds.contains(pd.getId())) {
                packages.add(pd);
            }
        }
    } else {
        packages = install.getPackages();
    }
    cleanPackages();
    pproc = new PostProcessorRegistry(install, packages, image, options);
  }
  
  private void addRuntimeBundles(Map<String, Object> options) {
    List<SDKBundle> allBundles = install.getAllBundles();
    List<String> runtimeBundlesNames = new ArrayList<String>();
    for (SDKBundle bundle : allBundles) {
      runtimeBundlesNames.add(bundle.getSymbolicName());
      options.put("com.zalnoren.tools.builder.runtimeBundles", runtimeBundlesNames);
    }
  }

  /**
   * Cleans up the set of packages to add. Remove bundle-less packages from the
   * list where none of the bundles requiring this package is part of the image,
   * and special packages whose include condition is not met.
   */
  private void cleanPackages() {
    List<PackageData> toRemove = new ArrayList<PackageData>();
    for (PackageData pd : packages) {
      if (pd.getIncludeCondition() == PackageData.IncludeCondition.BUNDLES) {
        boolean remove = true;
        for (BundleComponent bc : bundles) {
          SDKBundle b = install.getBundle(bc.getSymbolicName(), bc.getVersion());
          if (b != null && pd.getId().equals(b.getPkgId())) {
            remove = false;
            break;
          }
        }
        if (remove) {
          toRemove.add(pd);
        }
      } else if (pd.getIncludeCondition() == PackageData.IncludeCondition.SPECIAL) {
        if (!pd.checkForInclude(image.getAttributes())) {
          toRemove.add(pd);
        }
      }
    }
    packages.removeAll(toRemove);
  }

  public IStatus export() {
    if (monitor != null) {
      monitor.setTaskName("Generating target image");
    }
    IStatus res = prepareTarget();
    
    if (res != null) { //error or cancel
      cleanup();
      return res;
    }

    Map<String, String> additionalResources = new HashMap<String, String>();
    MultiStatus fullStatus = new MultiStatus("com.zalnoren.tools.builder.core", IStatus.OK, 
                                             "Possible problems in the generated image", null);

    monitorMessage("preparing additional resources ", 5);
    res = getAdditionalResources(additionalResources);
    
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);    
    
    pproc.setExcludedEntries(additionalResources.values());
    
    monitorMessage("adding scripts and resources", 5);
    res = addScriptsAndResources(additionalResources.values());
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);
    
    monitorMessage("adding Java libraries", 5);
    res = addJavalibs(additionalResources.values());
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);
    
    monitorMessage("adding native libraries", 5);
    res = addNativelibs(additionalResources.values());
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);
    
    monitorMessage("adding bundles", 10);
    res = addBundles();
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);

    monitorMessage("adding subsystems", 10);
    res = addSubsystems();
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);
        
    monitorMessage("adding additional resources", 5);
    res = addAdditionalResources(additionalResources);
    if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
      cleanup();
      return isCanceled() ? Status.CANCEL_STATUS : res;
    }
    add(fullStatus, res);
    
    if (!emulator && jres != null && jres.size() > 0) {
      monitorMessage("adding JREs", 10);
      res = addJres();
      if ((res != null && res.getSeverity() == IStatus.ERROR) || isCanceled()) {
        cleanup();
        return isCanceled() ? Status.CANCEL_STATUS : res;
      }
      add(fullStatus, res);
    }
    finish();
    monitorMessage("finished", 0);
    
    return fullStatus.getSeverity() == IStatus.OK ? Status.OK_STATUS : fullStatus;
  }
  
  private static void add(MultiStatus st, IStatus child) {
    if (child != null) {
      st.add(child);
    }
  }
  
  private void monitorMessage(String message, int percentage) {
    if (monitor == null) {
      return;
    }
    monitor.subTask(message);
    monitor.worked(percentage);
  }

  /**
   * @return <code>true</code> if the user cancel the package generation, 
   * 		<code>false</code> otherwise.
   */
  protected boolean isCanceled() {
    if (monitor != null && monitor.isCanceled()) {
      return true;
    }
    return false;
  }
  
  /**
   * Cleanup after export fails
   */
  protected abstract void cleanup();

  /**
   * Prepares the target destination. This methods should check whether the
   * destination platform supports the output file format. If unfortunetely not,
   * the user should be prompted whether to continue with the export in the
   * selected format or cancel the whole operation and select different format.
   * After all this actions, this method should prepare the target location.
   * Depending on file format, it may make sense to check whether the path
   * exists, ask the user whether to remove it if needed, etc.
   * 
   * @return a <code>IStatus</code> object describing the operation:
   *         <code>IStatus.CANCEL</code> if the user canceled the operation,
   *         <code>IStatus.ERROR</code> if an error has occurred and its
   *         description, <code>null</code> otherwise.
   */
  protected abstract IStatus prepareTarget();

  /**
   * Adds to the target all JREs specified within the current image
   * configuration.
   * 
   * @return a <code>IStatus</code> object whose severity describes the
   *         operation result: <code>IStatus.ERROR</code> if an error has
   *         occurred and its description, <code>IStatus.OK</code> otherwise.
   */
  protected abstract IStatus addJres();

  private IStatus addScriptsAndResources(Collection<String> overrideList) {
    MultiStatus fullStatus = new MultiStatus("com.zalnoren.tools.builder.core", IStatus.OK,
        "Building runtime scripts and resources", null);
    Map<String, String> filesToAdd = new LinkedHashMap<String, String>(); //ensures correct order
    List<String> filesToExclude = new ArrayList<String>();
    for (PackageData pd : install.getPackages()) {
      List<Script> scripts = pd.getScripts();
      if (scripts == null) {
        continue;
      }
      boolean packageIncluded = ((pd.getIncludeCondition() == PackageData.IncludeCondition.SPECIAL && 
                                  pd.checkForInclude(image.getAttributes()))) || 
                                  packages.contains(pd);
      for (Script script : scripts) {
        String srcName = cleanupName(pd.getPackageBase() + '/' + script.getName());
        if (!packageIncluded) {
          if (filesToAdd.containsKey(srcName) ||
              filesToAdd.containsValue(srcName) || filesToExclude.contains(srcName)) {
            continue;
          }
          filesToExclude.add(srcName);
          continue;
        }
        if (script.isExcludedFromImage()) {
          if (!filesToExclude.contains(srcName)) {
            filesToExclude.add(srcName);
          }
          continue;
        }
        boolean matches = false;
        for (ScriptComponent vm : selectedVms) {
          if (script.isVmCompatible(vm)) {
            matches = true;
            break;
          }
        }
        if (matches) {
          matches = false;
          for (PlatformComponent platform : platforms) {
            if (script.isCompatible(platform)) {
              matches = true;
              break;
            }
          }
        }
        if (!matches) {
          if (filesToAdd.containsKey(srcName) || filesToAdd.containsValue(srcName)
              || filesToExclude.contains(srcName)) {
            continue;
          }
          filesToExclude.add(srcName);
          continue;
        }
        String target = script.getTargetName();
        if (target != null) {
        	target = cleanupName(pd.getPackageBase() + '/' + target);
        }
        String finalTarget = target != null ? target : srcName;
        
        for (Iterator<String> iter = filesToAdd.keySet().iterator(); iter.hasNext();) {
          String key = iter.next();
          String value = filesToAdd.get(key);
          String actualSource = value != null ? value : key;
          if (finalTarget.equals(actualSource)) {
            iter.remove();
            if (!key.equals(srcName)) {
              if (!filesToExclude.contains(key)) {
                filesToExclude.add(key);
              }
            }
          }
        }
        filesToAdd.put(srcName, target);
        if (filesToExclude.contains(finalTarget)) {
          filesToExclude.remove(finalTarget);
        }
      }
    }
    
    // boot.ini files are generated, so the ones present in the runtime are not copied
    filesToExclude.add(SCRIPT_BASE + "/" + BOOT_INI_NAME);
    filesToExclude.add(RUNTIME_DIR + "/" + SCRIPT_BASE + "/" + BOOT_INI_NAME);
    if (overrideList != null) {
      filesToExclude.addAll(overrideList);
    }
    
    IStatus res = addFiles(filesToAdd, filesToExclude, null, true);

    if (res != null && res.matches(IStatus.ERROR)) {
      return res;
    } 
    add(fullStatus, res);
    
    // put the scripts that were added, so the files from the default scripts dir will not be added 
    filesToExclude.addAll(filesToAdd.keySet());
    
    // add the non-file entries of the script directories if any
    for (ScriptComponent component : selectedVms) {
      String scriptDir = (String) component.getAttribute("com.zalnoren.tools.builder.jvmComponent.scriptDir");
      if (scriptDir == null) {
        continue;
      }
      scriptDir = scriptDir.trim();
      if (scriptDir.length() <= 0) {
        continue;
      }
      scriptDir = toUnixPath(scriptDir);
      String baseDir = RUNTIME_DIR + ((!scriptDir.startsWith("/")) ? "/" : "") + scriptDir;
      File baseDirLoc = new File(install.getBase(), baseDir);
      File[] files = baseDirLoc.listFiles();
      if (files == null) {
        continue;
      }
      for (File file : files) {
        if (file.isFile()) {
          continue;
        }
        String fileKey = baseDir + (!baseDir.endsWith("/") ? "/" : "") + file.getName();
        if (filesToExclude.contains(fileKey)) {
          continue;
        }
        try {
          addFile(file, fileKey);
        } catch (Exception e) {
          add(fullStatus, new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core", e.getMessage(), e));
          return fullStatus;
        }
      }
    }
    return fullStatus.isOK() ? null : fullStatus;
  }
  
  private String cleanupName(String name) {
    if (name.startsWith("./")) {
      name = name.substring("./".length());
    }
    
    //fast check
    if (name.indexOf("..") == -1) {
      return name;
    }
    if (new File(name).isAbsolute()) {
      return name;
    }
    String res = name;
    try {
      String nameC = new File(install.getBase(), name).getCanonicalPath();
      String baseC = install.getBase().getCanonicalPath();
      res = nameC.substring(baseC.length() + 1);
      res = toUnixPath(res);
    } catch (Exception e) {
      BuilderPlugin.warning("Failed to get canonical path for file " + name, e);
    }
    return res;
  }
  
  private IStatus addJavalibs(Collection<String> overrideList) {
    Map<String, String> filesToAdd = new HashMap<String, String>();
    List<String> filesToExclude = new ArrayList<String>();
    if (overrideList != null) {
      filesToExclude.addAll(overrideList);
    }
    
    for (PackageData pd : packages) {
      List<Javalib> jLibs = pd.getJavalibs();
      if (jLibs == null) {
        continue;
      }
      if (pd.getIncludeCondition() == PackageData.IncludeCondition.SPECIAL &&
          !pd.checkForInclude(image.getAttributes())) {
        continue;
      }
      for (Javalib jLib : jLibs) {
        String srcLocation = pd.getPackageBase() + '/' + jLib.getLocation();
        if (!jLib.isExcludedFromImage() && 
			jLib.isVmCompatible(selectedVms) && 
			jLib.isPlatformCompatible(platforms) && 
			!filesToAdd.containsKey(jLib.getLocation())) {
          String target = jLib.getTargetLocation();
          boolean add = true;
          if (target != null) {
        	target = pd.getPackageBase() + '/' + jLib.getTargetLocation();
            if (filesToAdd.containsKey(target)) {
              filesToAdd.remove(target);
            }
          } else {
            add = !filesToAdd.containsValue(srcLocation);            
          }
          if (add) {
            filesToAdd.put(srcLocation, target);
          }
        } else {
		  if (!filesToExclude.contains(srcLocation)) {
		    filesToExclude.add(srcLocation);
		  }
        }
      }
    }
    return addFiles(filesToAdd, filesToExclude, null, false);
  }

  private IStatus addNativelibs(Collection<String> overrideList) {
    Map<String, String> filesToAdd = new HashMap<String, String>();
    List<String> filesToExclude = new ArrayList<String>();
    if (overrideList != null) {
      filesToExclude.addAll(overrideList);
    }
    
    for (PackageData pd : packages) {
      List<Nativelib> nLibs = pd.getNativelibs();
      if (nLibs == null) {
        continue;
      }
      if (pd.getIncludeCondition() == PackageData.IncludeCondition.SPECIAL &&
          !pd.checkForInclude(image.getAttributes())) {
        continue;
      }
      for (Nativelib lib : nLibs) {
        String srcLocation = pd.getPackageBase() + '/' + lib.getLocation();
        if (!lib.isExcluded() && lib.isPlatformCompatible(platforms)) {
          if (!filesToAdd.containsKey(srcLocation)) {
            boolean pltGeneric = hasOnlyGenericPlatforms(lib.getPlatforms());
            
            if ((!pltGeneric && exactMatch(lib.getPlatforms())) || pltGeneric) {
              String target = lib.getTargetLocation();
              boolean add = true;
              if (target != null) {
            	target = pd.getPackageBase() + '/' + target;
                if (filesToAdd.containsKey(target)) {
                  filesToAdd.remove(target);
                }
              } else {
                add = !filesToAdd.containsValue(srcLocation);
              }
              if (add) {
                filesToAdd.put(srcLocation, target);
              }
            } else {
              if (!filesToExclude.contains(srcLocation)) {
                filesToExclude.add(srcLocation);
              }
            }
          }
        } else {
          if (!filesToExclude.contains(srcLocation)) {
            filesToExclude.add(srcLocation);
          }
        }
      }
    }
    return addFiles(filesToAdd, filesToExclude, null, false);
  }
  
  private static boolean hasOnlyGenericPlatforms(List<PlatformModelImpl> platforms) {
    boolean res = true;
    if (platforms == null || platforms.size() <= 0) {
      return res;
    }
    for (PlatformModelImpl pm : platforms) {
      res &= pm.isGeneric();
    }
    return res;
  }
  
  private boolean exactMatch(List<PlatformModelImpl> platforms) {
    if (platforms == null) {
      return false;
    }
    boolean res = false;
    
    outer:
    for (PlatformComponent cmp : this.platforms) {
      for (PlatformModelImpl pm : platforms) {
        if (!pm.exactMatch(cmp)) {
          continue;
        }
        res = true;
        break outer;
      }
    }
    return res;
  }
  
  private IStatus addBundles() {
    List<String> bundleSources = new ArrayList<String>();
    Map<String, BundleComponent> locToData = new LinkedHashMap<String, BundleComponent>();
    List<String> excludedSymNames = new ArrayList<String>();
    for (BundleComponent cmp : bundles) {
      Map<String, Object> result = ibCallback.prepareComponent(cmp, options, null);
      IStatus status = (IStatus) result.get("com.zalnoren.tools.builder.preparationStatus");
      if (status == null) {
        return BuilderPlugin.newStatus(IStatus.ERROR, "Component processor returned " + 
            "no status for component " + cmp, null);
      }
      if (status.matches(IStatus.ERROR)) {
        return status;
      }
      
      String location = null;
      if (result.get("com.zalnoren.tools.builder.outputLocation") != null){
    	location = (String) result.get("com.zalnoren.tools.builder.outputLocation");
      } else {
    	location = cmp.getLocation(); 
      }
    
      if (!ModelHelper.isPDEBundleLocation(location)) {
        if (!location.startsWith("file:") && !location.startsWith("rel:")) {
          return BuilderPlugin.newStatus(IStatus.ERROR, "No support for " +
              "external bundles not originating from the filesystem", null);
        }
        String fileLocation = getFilePathFromURL(location);
        if (fileLocation == null) {
          return BuilderPlugin.newStatus(IStatus.ERROR, "Unable to parse file path " + 
              location, null);
        }
        fileLocation = parseExternalLocation(fileLocation);
        File bundleFile = new File(fileLocation);
        if (!bundleFile.isAbsolute()) {
          bundleFile = new File(install.getRuntime(), fileLocation);
        }
        if (!bundleFile.exists()) {
          return BuilderPlugin.newStatus(IStatus.ERROR, "Bundle " +
              bundleFile + " does not exist!", null);
        }
        if (!bundleSources.contains(fileLocation)) {
          bundleSources.add(fileLocation);
          locToData.put(fileLocation, cmp);
        }
      } else {
        SDKBundle fromRuntime = install.getBundle(cmp.getSymbolicName(), cmp.getVersion());
        if (fromRuntime == null) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core", 
              "Cannot find bundle " + cmp.getSymbolicName() + " " + cmp.getVersion() + ".");
        }
        addBundleLocation(fromRuntime, cmp, locToData, location, bundleSources, excludedSymNames);
      }
    }

    // add bundles of the specially included packages
    for (PackageData pd : packages) {
      if (pd.getIncludeCondition() != PackageData.IncludeCondition.SPECIAL ||
          !pd.checkForInclude(image.getAttributes()) || pd.getBundles() == null) {
        continue;
      }
      for (ParsedBundleInfo pbi : pd.getBundles()) {
        SDKBundle fromRuntime = install.getBundle(pbi.getSymName(), pbi.getVersion());
        if (fromRuntime != null) {
          addBundleLocation(fromRuntime, fromRuntime, locToData, pbi.getLocation(), bundleSources, excludedSymNames);
        }
      }
    }

    HashMap<String, String> filesToAdd = new HashMap<String, String>();
    for (String s : bundleSources) {
      filesToAdd.put(s, null);
    }
    IStatus res = addFiles(filesToAdd, null, RUNTIME_DIR + "/bundles", false);
    if (res == null) {
      Map<String, Map<String, BundleComponent>> bootInis = new LinkedHashMap<String, 
      											 			Map<String, BundleComponent>>();
      for (String location : locToData.keySet()) {
        BundleComponent data = locToData.get(location);
        String bootIni = data.getBootIni();
        Map<String, BundleComponent> map = bootInis.get(bootIni);
        if (map == null) {
          map = new LinkedHashMap<String, BundleComponent>();
          bootInis.put(bootIni, map);
        }
        map.put(location, data);
      }
      for (String bootIni : bootInis.keySet()) {
          Map<String, BundleComponent> map = bootInis.get(bootIni);
          IStatus iniRes = makeBootIni(map, excludedSymNames, bootIni);
          if (res == null) {
            res = iniRes;
          }
      }
      return res;
    }
    return res;
  }

  private IStatus addSubsystems() {
    Map<String, String> subsystemData = new LinkedHashMap<String, String>();
    if (subsystems.isEmpty()) {
      return Status.OK_STATUS;
    }
    
    for (SubsystemBundleModel cmp : subsystems) {
      Map<String, Object> result = ibCallback.prepareComponent(cmp, options, null);
      IStatus status = (IStatus) result.get("com.zalnoren.tools.builder.preparationStatus");
      if (status != null && status.matches(IStatus.ERROR)) {
        return status;
      }
      
      String location =  cmp.getLocation();
      if (result.get("com.zalnoren.tools.builder.outputLocation") != null) {
          location = (String) result.get("com.zalnoren.tools.builder.outputLocation");
      } 
      String rawLocation = location;
      location = getFilePathFromURL(location);
      if (location == null) {
        String msg = NLSMessages.SubsystemExporter_ErrParsePath + rawLocation;
        return BuilderPlugin.newStatus(IStatus.ERROR, msg, null);
      }
      File cmpFile = new File(location);
      String targetName = SubsystemUtil.getTargetName(cmp, cmpFile);
      try {
        addFile(cmpFile, RUNTIME_DIR + '/' + SUBSYSTEMS_DIR + '/' + targetName);
        subsystemData.put(targetName, cmp.getParentSymbolicName());
      } catch (IOException e) {
        return BuilderPlugin.newStatus(IStatus.ERROR, e.getMessage(), e);
      } catch (PostProcessorException e) {
        return BuilderPlugin.newStatus(IStatus.ERROR, e.getMessage(), e);
      }
    }
    return makeSubsystemIni(subsystemData, SUBSYSTEM_INI_NAME);
  
  }
  
  
  private String getFilePathFromURL(String url) {
    try {
      if (ModelHelper.isRelativePath(url)) {
        String imagePath = image.getLocation();
        if (imagePath == null) {
          return null;
        }
        imagePath = ModelHelper.getContainingFolder(imagePath).toString();
        return ModelHelper.getAbsolutePath(url, imagePath).getPath();
      } else if (url.startsWith("file:")) {
        return new URI(url).getPath();
      } else {
        // location is neither relative path, nor file: url
        return null;
      }
    } catch (URISyntaxException use) {
      return null;
    } catch (IllegalArgumentException iae) {
      return null;
    }
  }
  
  private String parseExternalLocation(String location) {
    return toUnixPath(location);
  }
  
  /**
   * Adds the locations of the specified bundle. Additional data is put into
   * the specified map for the added locations.
   * @param b the bundle which needs to be added
   * @param additionalData the component describing the bundle
   * @param map the map which gets the additional data for the added locations
   * @param location the bundle location, may be <code>null</code>
   * @param locations the list of all locations which will be added to the image
   * @param excludedSymNames list of excluded bundle symbolic names
   */
  private void addBundleLocation(SDKBundle b, BundleComponent additionalData, 
	  				Map<String, BundleComponent> map, String location, List<String> locations, 
	  				List<String> excludedSymNames) {
    boolean exclude = b.isExcludedFromImage(platforms);
    if (exclude) {
      if (!excludedSymNames.contains(b.getSymbolicName())) {
        excludedSymNames.add(b.getSymbolicName());
      }
    } else {
      String resolvedLocation = b.getLocation(platforms);
      resolvedLocation = resolvedLocation == null ? null : RUNTIME_DIR + "/" + resolvedLocation;
      if (resolvedLocation != null && !locations.contains(resolvedLocation)) {
        location = location == null ? resolvedLocation : RUNTIME_DIR + "/" + b.getLocation();
        if (!resolvedLocation.equals(location)) {
          locations.add(resolvedLocation);
        }
        locations.add(location);
        if (map != null) {
          if (!resolvedLocation.equals(location)) {
            //check whether file was linked in the runtime. If it has been, use reference bundle
            // instead of wrapper
            File linkedBundle = new File(BuilderCore.getCurrentRuntimeLocation(), resolvedLocation)
                .getAbsoluteFile();
            if (linkedBundle.exists()) {
              BundleModel lb = ModelFactory
                  .createExternalBundle(linkedBundle.toURI().toString());
              lb.setStartLevel(additionalData.getStartLevel());
              if ("fragment".equals(lb.getBundleType())) {
                lb.setActivationPolicy("false");
              }
              map.put(resolvedLocation, lb);
            }
          }
          map.put(location, additionalData);
        }
      }
    }
  }
  
  private IStatus getAdditionalResources(Map<String, String> filesToAdd) {
    MultiStatus fullStatus = new MultiStatus("com.zalnoren.tools.builder.core", IStatus.OK,
        "Building additional resources", null);
    for (ResourceComponent resource : resources) {
      Map<String, Object> result = ibCallback.prepareComponent(resource, options, null);
      
      String location = resource.getLocation();
      
      if (result.get("com.zalnoren.tools.builder.outputLocation") != null) {
        location = (String) result.get("com.zalnoren.tools.builder.outputLocation");
      }
      
      String path = getFilePathFromURL(location);
      if (path == null) {
        return BuilderPlugin.newStatus(IStatus.ERROR, "Unable to parse resource location: " +
            location, null);
      }
      path = parseExternalLocation(path);
      File resourceFile = new File(path);
      if (!resourceFile.isAbsolute()) {
        resourceFile = new File(install.getRuntime(), path);
      }
      
      String resourceTarget = resource.getTargetPath();
      if (resourceTarget.length() > 0 && resourceTarget.charAt(resourceTarget.length() - 1) == '/') {
        resourceTarget = resourceTarget.substring(0, resourceTarget.length() - 1);
      }
      IStatus resourceStatus = aggregateFileList(resourceFile, resourceTarget, filesToAdd);
      if (resourceStatus != null && resourceStatus.matches(IStatus.ERROR)) {
        return resourceStatus;
      }
      
      File targetFile = new File(resourceTarget);
      if (!targetFile.isAbsolute()) {
        targetFile = new File(install.getBase(), resourceTarget);
      }
      if (!targetFile.exists()) {
          continue;
      }
      
      try {
          String isTargetDir = targetFile.isDirectory() ? "directory" : "file";
          String isSourceDir = resourceFile.isDirectory() ? "directory" : "file";
          if (!isTargetDir.equals(isSourceDir)) {
              String message = "Overriding runtime resource (source resource is " + 
                  isSourceDir + " and existing resource is " + isTargetDir + "): " + resourceTarget;
              
              add(fullStatus, BuilderPlugin.newStatus(IStatus.ERROR, message, null));
              continue;
          }
          File src = resourceFile.getCanonicalFile();
          File dest = targetFile.getCanonicalFile();
          if (!src.equals(dest)) {
              add(fullStatus, BuilderPlugin.newStatus(IStatus.INFO, "Overriding runtime resource:" 
                  + resourceTarget, null));
          }
      } catch (IOException e) {
          if (!resourceFile.equals(targetFile)) {
              add(fullStatus, BuilderPlugin.newStatus(IStatus.INFO, "Overriding runtime resource:" + 
                  resourceTarget, null));
          }
      }
    }

    return fullStatus;
  }

  /**
   * Copy additional resources to runtime.
   * @param filesToAdd 
   * @return IStatus
   */
  private IStatus addAdditionalResources(Map<String, String> filesToAdd) {
    IStatus res = null;
    if (filesToAdd.size() != 0) {
      res = addFiles(filesToAdd, new ArrayList<String>(), null, false);
    } else {
        if (resources == null || resources.size() == 0) {
            res = null;
        } else {
            res = new Status(IStatus.WARNING, "com.zalnoren.tools.builder.core", 
                             "Additional resource folders not added since they do not contain any files", null);
        }
    }
    
    return res;
  }
  
  private IStatus aggregateFileList(File file, String target, Map<String, String> filesToAdd) {
    IStatus res = null;
    if (file.isDirectory()) {
      File[] files = FileUtils.listFiles(file);
      for (File child : files) {
      
        res = aggregateFileList(
            child, 
            target + (target.length() > 0 ? "/" : "") + child.getName(), 
            filesToAdd);
        if (res != null) {
          return res;
        }
      }
    } else if (file.isFile()) {
      filesToAdd.put(file.getAbsolutePath(), target);
    } else {
      res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
          "Resource " + file + " does not exist!", null);
    }
    return res;
  }
  
  /**
   * Adds the specified files between two directories in the target. The target layout
   * depends on implementation
   * @param filesToAdd the MultiValueMap containing files to adding (keys are filesToAdd, values
   * 		targets). If a target is <code>null</code>, its value is taken from the key.
   * @param filesToExclude list of absolute file locations for files that should be 
   * 		excluded. No <code>filesToExclude.contains()</code> check is done or any other 
   * 		validation - the method just quits if one of the passed filesToExclude is found.
   * @param targetDir the base output directory in the created image. Must be relative
   * 		filesToExclude. For directory base separator should be '/', for archive - '\\'. 
   *        Depends on the image implementation.
   * @param checkExecutable - should addFiles check for exec perms and set them in the output image
   * @return the status of the operation
   */
  protected abstract IStatus addFiles(Map<String, String> filesToAdd, 
      List<String> filesToExclude, String targetDir, boolean checkExecutable);
  
  /**
   * Adds the specified directories between one input and one output directory in the target, 
   * @param dirs list of directory bases that should be added recursively, do not contain 
   * 		targetDir and separator is '/' for all platforms
   * @param targetDir the target directory in the created image. Must be relative
   * 		filesToExclude. For directory base separator should be '/', for archive - '\\'. 
   * 		Depends on the image implementation.
   * @param excludedDirs excluded directories, relative paths (to the base 
   * 		folder), separator should be platform dependent
   * @return the status of the operation
   */
  protected abstract IStatus addDirs(List<String> dirs, 
      List<String> excludedDirs, String targetDir);
  
  /**
   * Generates boot.ini based on the ModelBundles supplied and imports it into
   * the created platform image. Generated boot.ini goes under machine/bin/vms.
   */
  private IStatus makeBootIni(Map<String, BundleComponent> map, List<String> excludedSymNames, 
      String bootIniName) {
    BootIniGenerator big = new BootIniGenerator(map, excludedSymNames);
    try {
      File bootIni = big.generate();
      addFile(bootIni, RUNTIME_DIR + "/" + SCRIPT_BASE + "/" + bootIniName);
      bootIni.delete();
    } catch (IOException ioe) {
      return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core", 
          "Failed to generate " + bootIniName, ioe);
    } catch (PostProcessorException ppe) {
      BuilderPlugin.warning("Illegal PPE: " + ppe.getMessage(), ppe);
    }
    return null;
  }

  private IStatus makeSubsystemIni(Map<String, String> subsystemData, String subsystemIniName) {
    SubsystemIniGenerator big = new SubsystemIniGenerator(subsystemData);
    try {
      File bootIni = big.generate(SUBSYSTEMS_DIR);
      addFile(bootIni, RUNTIME_DIR + "/" + SCRIPT_BASE + "/" + subsystemIniName);
      bootIni.delete();
    } catch (IOException ioe) {
      return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core", 
          "Failed to generate " + subsystemIniName, ioe);
    } catch (PostProcessorException ppe) {
      BuilderPlugin.warning("Illegal PPE: " + ppe.getMessage(), ppe);
    }
    return null;
  }
  
  protected abstract void addFile(File file, String target) throws IOException, PostProcessorException;
  
  /**
   * Cleans and closes each opened images.
   */
  protected abstract void finish();

  /**
   * Converts the windows specific file path to unix specific
   * 
   * @param path file path
   * @return file path with unix specific separator
   */
  protected String toUnixPath(String path) {
    if (path == null) {
      return path;
    }
    if (File.separatorChar != '\\') {
      return path;
    }
    return path.replace('\\', '/');
  }

  /**
   * Checks whether the specified file is executable
   * @param f the file to check
   * @return <code>true</code> if the file may be executed or <code>false<code> otherwise
   */
  protected boolean isExecutable(File f) {
    IFileInfo srcInfo = null;
    try {
      srcInfo = EFS.getStore(f.toURI()).fetchInfo();
      if (srcInfo.getAttribute(EFS.ATTRIBUTE_EXECUTABLE)) {
        return true;
      }
    } catch (Exception e) {
      BuilderPlugin.warning("Failed to get file information for file " + f, e);
    } 
    if (isExecutable(f.getName())) {
      return true;
    }
    if (f.getName().endsWith(".jar") || f.getName().endsWith(".prs") || f.getName().endsWith(".ini")) {
      return false;
    }
    boolean res = false;
    InputStream in = null;
    try {
      in = new FileInputStream(f);
      byte[] buf = new byte[64];
      in.read(buf);
      res = isExecutable(buf);
    } catch (Exception e) { // ignore
    } finally {
        FileUtils.close(new Closeable[] {in});
    }
    return res;
  }
  
  protected boolean isExecutable(byte[] data) {
    String s = new String(data);
    if (s.indexOf(ELF_HEADER) == 1 || 
       (s.startsWith(SH_HEADER)) || 
       (s.startsWith(ELF_HEADER))) {
      return true;
    }
    return false;
  }
  
  protected boolean isExecutable(String name) {
    if (name.startsWith("mbsae") && !name.endsWith("exe")) {
      return true;
    }
    int extSep = name.lastIndexOf('.');
    if (extSep != -1 && extSep < name.length() - 1) {
      if (SCRIPT_EXTS.contains(name.substring(extSep))) {
        return true;
      }
    }
    return false;
  } 
}

/*
 * Serves as both the public image builder and the service-provider view of it, wiring an image
 * generator, a descriptions manager, and the customizer and processor managers around one runtime
 * location. initialize must finish without cancellation before the guarded query, listing and
 * generation methods work; until then internalCheckInitialized makes them throw
 * IllegalStateException. Image generation runs between the processors manager's begin and end
 * calls. The createDescription methods, the component and boot-ini methods, and
 * getEmulatorPlatform are unguarded. The descriptions manager relies on this: it calls back into
 * createDescription and getLocation while initialize is still running.
 */
package com.zalnoren.tools.builder.core.internal.builder;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.generator.impl.ImageGeneratorImpl;
import com.zalnoren.tools.builder.internal.model.ImageDescriptionImpl;
import com.zalnoren.tools.builder.internal.model.InternalModelFactory;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

public final class ImageBuilderImpl implements ImageBuilder, ImageBuilderSpi {
  /**
   * Set only as the last step of a non-cancelled initialize and cleared by dispose, so it marks
   * whether every manager finished loading.
   */
  private boolean initialized;
  
  private final ImageGeneratorImpl generator;
  private final ImageDescriptionsManager descriptionsManager;
  private final CustomizersManager customizersManager;
  private final ProcessorsManager processorsManager;

  private final InternalModelFactory modelFactory;
  
  /**
   * Handed to both extension managers, returned by getLocation and placed in the generator's
   * parameters. The descriptions manager also uses it to find the runtime's predefined
   * descriptions.
   */
  private final String runtimeLocation;
  
  /**
   * Creates the image builder. The Eclipse extension registry is handed to the
   * customizers and processors managers.
   * 
   * @param runtimeLocation the location where target builder extensions can be found, must not be <b>null</b>
   */
  public ImageBuilderImpl(String runtimeLocation) {
    Assert.isNotNull(runtimeLocation);
    this.runtimeLocation = runtimeLocation;
    // Checked before any manager is built, so a missing registry fails construction instead of
    // leaving half-wired managers.
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    if (registry == null) {
      throw new IllegalStateException("Eclipse extension registry cannot be found!");
    }
    generator = new ImageGeneratorImpl();
    descriptionsManager = new ImageDescriptionsManager();
    customizersManager = new CustomizersManager(registry, this, runtimeLocation);
    processorsManager = new ProcessorsManager(registry, this, runtimeLocation);
    
    modelFactory = new InternalModelFactory(processorsManager);
  }

  
  @Override
  public IStatus generateImage(ImageDescription description, Map<String, Object> parameters, IProgressMonitor monitor) {
    internalCheckInitialized();
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // The 100 progress units are split as 30 for processor begin, 65 for generation and 5 for
    // processor end.
    SubMonitor sub = SubMonitor.convert(monitor, "Generate image", 100);
    try {
      // A failed begin returns its status without generating, but the finally block still runs
      // end.
      IStatus status = processorsManager.begin(description, parameters, sub.newChild(30));
      if (!status.isOK()) {
        return status;
      }
      return generator.generateImage(description, parameters, sub.newChild(65));
    } finally {
      // End runs on every path, including a failed begin or a thrown generation error. A non-OK
      // end status replaces whatever the try block produced; for example, an OK generation result
      // with an error from end returns the end error.
      IStatus status = processorsManager.end(description, parameters, sub.newChild(5));
      monitor.done();
      if (!status.isOK()) {
        return status;
      }
    }
  }

  @Override
  public List<ImageDescription> listDescriptions() {
    internalCheckInitialized();
    List<ImageDescription> descriptions = descriptionsManager.getAllDescriptions();
    
    // Null names sort first and the rest in natural String order, so names null, "beta", "alpha"
    // come out as null, "alpha", "beta". The list sorted here is a fresh copy from the manager, so
    // the tracked descriptions are not reordered.
    Collections.sort(descriptions, new Comparator<ImageDescription>() {
      @Override
      public int compare(ImageDescription img1, ImageDescription img2) {
        if (img1.getName() == null)
          return img2.getName() == null ? 0 : -1;
        if (img2.getName() == null)
          return 1;
        return img1.getName().compareTo(img2.getName());
      }
    });
    
    return descriptions;
  }
  
  @Override
  public ImageDescription getDefaultDescription() {
    internalCheckInitialized();
    return descriptionsManager.getDefaultDescription();
  }
  
  @Override
  public ImageDescriptionModel createDescription(InputStream input) throws CoreException {
    // A null location is passed on to the model factory as is.
    return createDescription(input, null);
  }
  
  @Override
  public ImageDescriptionModel createDescription(InputStream input, String location) throws CoreException {
    // Loading, bundle sorting and validation happen in that order, so validate sees the sorted
    // bundle model. This method has no initialization guard because the descriptions manager
    // parses files through it during initialize.
    ImageDescriptionModel description = modelFactory.loadDescription(input, location);
    ModelHelper.sortBundleModel(description);
    description.validate();
    return description;
  }

  @Override
  public ImageDescriptionModel createDescription(ImageDescription description) {
    // Wraps an existing description in an editable model backed by the same factory, without
    // parsing anything.
    return new ImageDescriptionImpl(description, modelFactory);
  }
  
  @Override
  public List<VMComponent> getIncludedVMs() throws CoreException {
    internalCheckInitialized();
    return generator.getIncludedVMs();
  }
  
  @Override
  public List<ScriptComponent> getSupportedVMs(PlatformComponent platform) throws CoreException {
    internalCheckInitialized();
    return generator.getSupportedVM(platform);
  }

  @Override
  public List<PlatformComponent> getSupportedPlatforms() throws CoreException {
    internalCheckInitialized();
    return generator.getSupportedPlatforms();
  }
  
  @Override
  public ImageBuilder getBuilder() {
    // The descriptions manager casts this result back to ImageBuilderImpl, so extensions receive
    // this concrete instance.
    return this;
  }

  @Override
  public Map<String, Object> prepareComponent(Component component, Map<String, Object> parameters, IProgressMonitor monitor) {
    internalCheckInitialized();
    return processorsManager.prepareComponent(component, parameters, monitor);
  }

  @Override
  public List<ValidationStatus> validateDescription(ImageDescription description, Map<String, Object> params) {
    internalCheckInitialized();
    return generator.validateDescription(description, params);
  }
  
  @Override
  public String getLocation() {
    return runtimeLocation;
  }

  @Override
  public void initializeComponent(ComponentModel component, ImageDescriptionModel description) {
    customizersManager.initializeComponent(component, description);
  }

  @Override
  public List<String> getBootInis() {
    return customizersManager.getBootInis();
  }
  
  @Override
  public PlatformComponent getEmulatorPlatform(String osName, String osArch) throws CoreException {
    return generator.getEmulatorPlatform(osName, osArch);
  }
  
  /**
   * Steps run in a fixed order: descriptions, then the generator, then customizer extensions,
   * weighted 20, 70 and 10. The generator is initialized after the descriptions manager and before
   * the customizer extensions. A cancellation seen after any step returns early with initialized
   * still false, so guarded methods keep throwing and dispose releases only the descriptions
   * manager.
   */
  public void initialize(IProgressMonitor monitor) throws CoreException {
    SubMonitor sub = SubMonitor.convert(monitor);
    sub.beginTask("Loading OSGi Runtime...", 100);
    try {
      descriptionsManager.initialize(this, new HashMap<String, Object>(), sub.newChild(20));
      if (monitor.isCanceled()) {
        return;
      }

      Map<String, Object> params = new HashMap<String, Object>();
      // The generator receives the runtime location through this parameter key rather than through
      // a constructor argument.
      params.put("com.zalnoren.tools.builder.runtimeLocation", runtimeLocation);
      generator.initialize(this, params, sub.newChild(70));
      if (monitor.isCanceled()) {
        return;
      }
      
      customizersManager.initializeExtensions(sub.newChild(10));
      if (monitor.isCanceled()) {
        return;
      }

      initialized = true;
    } finally {
      sub.done();
    }
  }
  
  /**
   * Releases only the descriptions manager unless initialize completed. The flag is cleared first,
   * so a second call releases only the descriptions manager.
   */
  public void dispose() {
    if (!initialized) {
      descriptionsManager.dispose();
      return;
    }
    initialized = false;
    
    customizersManager.dispose();
    descriptionsManager.dispose();
    processorsManager.dispose();
  }

  /**
   * Shared guard used by every method that needs the generator or managers fully loaded.
   */
  private void internalCheckInitialized() {
    if (!initialized) {
      throw new IllegalStateException("Image builder is not initialized");
    }
  }
  
}

package com.zalnoren.tools.builder;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ValidationStatus;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The OSGi Image Builder.
 */
public interface ImageBuilder {
	/**
	 * The same as "." + IMAGE_FILE_FORMAT; keep the two in step.
	 */
	public static final String      IMAGE_DESCRIPTIONS_EXTENSION = ".img";
	/**
	 * Image file format, constant string used by the image builder for generating/loading and validating descriptions.
	 */
	String   IMAGE_FILE_FORMAT = "img";
	
	/**
	 * Image builder input attributes.
	 */
	public static final String	OSGI_RUNTIME_LOCATION		= "osgi.runtime.location";
	/**
	 * The value is expected to be one of the IMAGE_OUTPUT_FORMAT_* constants below.
	 */
	public static final String	IMAGE_OUTPUT_FORMAT			= "target.image.output.format";
	public static final String	IMAGE_OUTPUT_FORMAT_DIRECTORY          = "directory";
	public static final String	IMAGE_OUTPUT_FORMAT_ZIP                = "zip";
	public static final String	IMAGE_OUTPUT_FORMAT_TAR                = "tar";
	public static final String	IMAGE_OUTPUT_FORMAT_TAR_GZ             = "tgz";
	public static final String	IMAGE_OUTPUT_FORMAT_BZ2                = "bz2";
	public static final String   IMAGE_OUTPUT_FORMAT_APK                = "apk";
	/**
	 * These keys go into the attributes map given to generateImage and validateDescription, next
	 * to those defined by the description's VMs.
	 */
	public static final String	IMAGE_OUTPUT_LOCATION		= "target.image.output.location";
	/**
	 * A key of its own, independent of the output format and location.
	 */
	public static final String	IMAGE_CLEAR_STORAGE			= "target.image.clear.storage";
	/**
	 * Determines whether the builder should generate or not emulator image.
	 */
	public static final String	GENERATE_EMULATOR_IMAGE		= "generate.emulator.image";
	
	/**
	 * Generates image for the target platform from the given image
	 * description
	 * 
	 * @param description image description
	 * @param attributes
	 *            Optional attributes, defined by the Image Description's VMs
	 * @param progressMon progress monitor for the generation operation
	 * @return The {@link IStatus status} of the generation operation.
	 */
	IStatus generateImage(ImageDescription description, Map<String, Object> attributes, IProgressMonitor progressMon);
	
	/**
	 * Validate image description.
	 * 
	 * @param description image description
	 * @param attributes
	 *            Optional attributes, defined by the Image Description's VMs
	 * @return the status of the validation
	 */
	List<ValidationStatus> validateDescription(ImageDescription description, Map<String, Object> attributes);

	/**
	 * List all image descriptions from the project.
	 * 
	 * @return list of <code>ImageDescription</code>
	 */
	List<ImageDescription> listDescriptions();
	
	/**
	 * Creates a new ImageDescription model from an internal ImageDescription.
	 * @param description the source description
	 */
	public ImageDescriptionModel createDescription(ImageDescription description);
	
	/**
	 * Creates a new ImageDescription model from the input stream.
	 * @param is the input stream for the model
	 */
	public ImageDescriptionModel createDescription(InputStream is) throws CoreException;

	/**
	 * Creates a new ImageDescription model from the input stream
	 * @param is the input stream for the model
	 * @param id descriptionId of the model
	 */
	public ImageDescriptionModel createDescription(InputStream is, String id) throws CoreException;
	
	/**
	 * Allows the image builder to initialize the component model.
	 * This may add/remove some attributes to the created component.
	 */
	public void initializeComponent(final ComponentModel model, final ImageDescriptionModel descrModel);
	
	/**
	 * Returns list of available Multi-Bootini locations.
	 * @return list of available Multi-Bootini locations.
	 */
	List<String> getBootInis();
	
	/**
	 * Returns list of VMs which are included in the source bundle and should be extracted.
	 * 
	 * @return list of VMs which are included in the source bundle and should be extracted
	 * @throws CoreException In case of fatal errors during manifest reading occur
	 */
	List<VMComponent> getIncludedVMs() throws CoreException;
	
	/**
	 * Returns list of VMs which are supported by the given platform component.
	 * 
	 * @return list of VMs which are supported by the given platform component
	 * @throws CoreException In case of fatal errors during manifest reading occur
	 */
	List<ScriptComponent> getSupportedVMs(PlatformComponent platform) throws CoreException;

	/**
	 * Returns list of available Platform components, which are available in the current
	 * builder's runtime location.
	 * 
	 * @throws CoreException in case of error during reading VMs
	 * @return list of available Platform components
	 */
	List<PlatformComponent> getSupportedPlatforms() throws CoreException;
	
	/**
	 * Returns a {@link PlatformComponent} instance, representing a PlatformComponent which can generate emulator images.
	 * This method can return <code>null</code> if it cannot match the supported platforms.
	 * @return a {@link PlatformComponent} instance, representing a PlatformComponent which can generate emulator images.
	 * @throws CoreException if something goes wrong
	 */
	PlatformComponent getEmulatorPlatform(final String id, final String version) throws CoreException;
	
	/**
	 * Returns the OSGi SDK location of this builder
	 * @return the OSGi SDK location of this builder
	 */
	public String getLocation();
	
	/**
	 * Returns the default description for this builder
	 */
	public ImageDescription getDefaultDescription();
}

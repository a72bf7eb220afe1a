/*
 * Runs a headless application that turns an image description file into an image at a requested
 * output location. start reads option/value pairs from the platform arguments and requires -desc
 * and -output. It then prints the parameters, gets an ImageBuilder from setTP, optionally reloads
 * the target and calls generateImage. The public generateImage parses the description through the
 * builder. The private overload validates it and then generates. Any failure inside start is
 * printed and returned as EXIT_FAILED.
 */
package com.zalnoren.tools.builder.headless;

import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.spi.HeadlessApplication;
import com.zalnoren.tools.common.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * A headless application for creating images.
 */
public final class HeadlessImageGenerator extends HeadlessApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // Only -desc and -output are required. outputFormat defaults to "zip" and reloadTarget to
        // false, and runtime stays null when not given.
        String[] args = Platform.getApplicationArgs();
        String image = null;
        String runtime = null;
        String output = null;
        String outputFormat = "zip"; //$NON-NLS-1$
        boolean reloadTarget = false;
        try {
            // The index advances by two, so option names are expected at even positions with their
            // value in the next slot. An unrecognised name is skipped together with the token
            // after it.
            for (int i = 0; i < args.length; i += 2) {
                // get the command parameter and its value
                if ("-desc".equals(args[i])) { //$NON-NLS-1$
                    image = getStringArg(args, i);
                } else if ("-runtime".equals(args[i])) { //$NON-NLS-1$
                    runtime = getStringArg(args, i);
                } else if ("-output".equals(args[i])) { //$NON-NLS-1$
                    output = getStringArg(args, i);
                } else if ("-outformat".equals(args[i])) { //$NON-NLS-1$
                    outputFormat = getStringArg(args, i);
                } else if ("-reloadTarget".equals(args[i])) { //$NON-NLS-1$
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                    // value such as "yes" leaves reloading off.
                    reloadTarget = Boolean.parseBoolean(getStringArg(args, i));
                }
            }

            if (image == null || output == null) {
                usage();
                throw new Exception("Missing command line parameter"); //$NON-NLS-1$
            }

            // Inform the user about generation details.
            System.out.println("\tGenerating image using the following parameters:"); //$NON-NLS-1$
            System.out.println("\tReload Target: " + reloadTarget); //$NON-NLS-1$
            System.out.println("\tImage description: " + image); //$NON-NLS-1$
            System.out.println("\tOutput: " + output); //$NON-NLS-1$
            // runtime is echoed only when given, but setTP below is called with it either way.
            if (runtime != null)
                System.out.println("\tOSGi Runtime: " + runtime); //$NON-NLS-1$

            // set target platform
            ImageBuilder builder = setTP(runtime);

            // reload target.
            if (reloadTarget)
                reloadTarget();

            // create the image.
            generateImage(builder, image, output, outputFormat);

        } catch (Throwable t) {
            // Catching Throwable turns validation failures, missing files and the
            // missing-parameter exception alike into a stack trace and EXIT_FAILED.
            t.printStackTrace();
            return EXIT_FAILED;
        }
        return IApplication.EXIT_OK;
    }

    /**
     * Resolves imagePath to its canonical file, so the description is created with an absolute
     * file: URI as its location. The output settings are forwarded under the two
     * "target.image.output" keys, and the stream is closed in finally whatever the outcome.
     */
    public static void generateImage(ImageBuilder builder, String imagePath,
            String outputLocation, String outputFormat) throws IOException,
            CoreException {
        InputStream imageDataStr = null;
        ImageDescription description = null;
        try {
            File imageDescFile = new File(imagePath).getCanonicalFile();
            imageDataStr = new BufferedInputStream(new FileInputStream(
                    imageDescFile));
            description = builder.createDescription(imageDataStr,
                    imageDescFile.toURI().toString());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("target.image.output.location", outputLocation); //$NON-NLS-1$
            params.put("target.image.output.format", outputFormat); //$NON-NLS-1$

            generateImage(builder, description, params);
        } finally {
            // imageDataStr is still null here if resolving the path or opening the file failed.
            FileUtils.close(imageDataStr);
        }
    }

    /**
     * The status list is inspected only when its first entry is not OK. Problems are printed up to
     * the first ERROR, which aborts with a CoreException, while warnings alone let generation
     * proceed. For [WARNING, ERROR, WARNING] the header says 3 problems, two lines are printed and
     * the exception is thrown.
     */
    private static void generateImage(ImageBuilder builder,
            ImageDescription description, Map<String, Object> params)
            throws CoreException {
        // validate description
        List<ValidationStatus> statuses = builder.validateDescription(
                description, null);
        if (!statuses.isEmpty()
                && statuses.get(0).getSeverity() != IStatus.OK) {
            // check for errors
            boolean errorsFound = false;
            System.out.println("Image description validation found " + statuses.size() + " problem(s):"); //$NON-NLS-1$ //$NON-NLS-2$
            for (ValidationStatus status : statuses) {
                System.out.println("\t" + status); //$NON-NLS-1$
                if (status.getSeverity() == IStatus.ERROR) {
                    errorsFound = true;
                    break;
                }
            }
            if (errorsFound)
                throw BuilderPlugin
                        .newException(
                                IStatus.ERROR,
                                "Failed to generate image because at least one validation error was found", null); //$NON-NLS-1$
        }

        // Generate an image
        IStatus status = builder.generateImage(description, params, null);
        // A null status counts as success. An error status becomes the CoreException's status.
        if (status != null && status.matches(IStatus.ERROR))
            throw new CoreException(status);
    }

    /**
     * Prints information on how the application is launched
     */
    private static void usage() {
        // The usage line goes to standard error, apart from the progress messages on standard
        // output.
        StringBuilder usage = new StringBuilder();
        usage.append("Usage: generator"); //$NON-NLS-1$
        usage.append(" -desc <path-to-description>"); //$NON-NLS-1$
        usage.append(" -runtime <path-to-osgi-runtime>"); //$NON-NLS-1$
        usage.append(" -output <output-file>"); //$NON-NLS-1$
        usage.append(" -outformat <output-type>"); //$NON-NLS-1$

        System.err.println(usage.toString());
    }
}

/*
 * Exports an image as an Android package. It writes the image as a zip with ArchiveExporter into a
 * temporary copy of the service resources, converts the launcher jar to classes.dex and runs the
 * SDK's aapt to package manifest, resources and classes into the output file. It then signs that
 * file when the service sources ship a keystore. export() does all of this itself, so the
 * inherited building hooks are left empty. The Android SDK tools and android.jar are looked up
 * under the SDK location reported by AndroidUtils.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ProcessOutputReader;
import com.zalnoren.tools.common.android.AndroidUtils;
import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.common.certificates.ICertificateDescriptor;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class AndroidExporter extends AbstractImageExporter {

    /**
     * Resolved against install.getRuntime(). The directory supplies res, AndroidManifest.xml and,
     * optionally, android.keystore.
     */
    private static final String ANDROID_SERVICE_SRC_PATH =
            "demo/com.zalnoren.mbs.framework.demos.android.mbs.service-demo/src/main/resources"; //$NON-NLS-1$

    private static final String ANDROID_SERVICE_JAR_PATH =
            ANDROID_SERVICE_SRC_PATH + "/android-mbs-service.jar"; //$NON-NLS-1$

    /**
     * These three values are the keystore settings that getSigningCertificate hands to
     * CertUtils.signJar.
     */
    private static final String SIGNING_KEYSTORE_TYPE = "JKS"; //$NON-NLS-1$
    private static final String SIGNING_KEYSTORE_PASS = "android"; //$NON-NLS-1$
    private static final String SIGNING_CERTIFICATE_ALIAS = "android"; //$NON-NLS-1$

    private final ImageDescription image;
    private final Map<String, Object> options;
    private final List<String> excludedPackageIds;
    private final ImageBuilderSpi builderSpi;
    /**
     * Never null after construction, because a null argument is replaced by a NullProgressMonitor.
     */
    private final IProgressMonitor monitor;

    private final File outputFile;
    
    public AndroidExporter(ImageDescription image, Map<String, Object> options,
            InstallationData install, List<String> excludedPackageIds,
            ImageBuilderSpi builder, IProgressMonitor monitor)
            throws Exception {
        super(image, options, install, excludedPackageIds, builder, monitor);
        this.image = image;
        this.options = options;
        this.excludedPackageIds = excludedPackageIds;
        this.builderSpi = builder;
        this.monitor = monitor != null ? monitor : new NullProgressMonitor();

        // The option must be present, since new File(null) throws NullPointerException. This path
        // is passed to aapt with -F and is later signed in place.
        this.outputFile = new File((String) options
                .get("target.image.output.location"));
    }

    @Override
    public IStatus export() {
        // Fails before any progress or temporary files when the image does not pass
        // ModelHelper.isAndroidCompatible.
        if (!ModelHelper.isAndroidCompatible(image)) {
            return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                    "No compatible server script found. " +
                    "Dalvik VM script is expected when exporting in Android apk format!");
        }

        // The 100 units are split 50 for the archive export, 20 for dex conversion, 20 for aapt
        // and 10 for signing.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        File tmpOutDir = null;
        try {
            File androidLib = getAndroidLibLocation();
            if (androidLib == null) {
                throw new IOException(
                        "Unable to find Android lib. " +
                        "Check whether Android SDK location is set in preferences.");
            }

            File androidServiceSrcDir =
                    new File(install.getRuntime(), ANDROID_SERVICE_SRC_PATH);
            if (!androidServiceSrcDir.exists()) {
                throw new IOException(
                        "Unable to find android service directory in the SDK installation.");
            }

            // The temp file only reserves a unique name. The working directory is created beside
            // it with a "-dir" suffix, and the file is then deleted.
            File tmpFile = File.createTempFile("ig-android", "-tmp");
            tmpOutDir = new File(tmpFile.getParentFile(),
                    tmpFile.getName() + "-dir");
            tmpOutDir.mkdirs();
            tmpFile.delete();
            
            File resourcesDir = new File(tmpOutDir, "res");
            // Copying res lets mbs_image.zip be added under res/raw without changing the
            // installation.
            FileUtils.copy(new File(androidServiceSrcDir, "res"), resourcesDir);

            // create the resources part (mbs_image.zip)
            Map mbsExportOptions = new Hashtable(options);
            // always create zip file
            mbsExportOptions.put("target.image.output.format",
                    "zip");
            // Placing the zip in res/raw makes aapt package it as a raw resource. The options copy
            // overrides the format and location, so the caller's map keeps the apk path.
            File mbsImageFile = new File(tmpOutDir, 
                    "res/raw/mbs_image.zip");
            mbsExportOptions.put("target.image.output.location",
                    mbsImageFile.getAbsolutePath());
            
            // export mbs internal structure in zip file first
            AbstractImageExporter internalExporter = new ArchiveExporter(
                    image, mbsExportOptions, install,
                    excludedPackageIds, builderSpi, progress.newChild(50));
            // Only an ERROR status stops the export. A non-error status is kept and returned at
            // the end, so its warnings still reach the caller.
            IStatus mbsExportStatus = internalExporter.export();
            if (mbsExportStatus.matches(IStatus.ERROR)) {
                return mbsExportStatus;
            }

            // now create the java part (launcher jar converted to classes.dex)
            progress.subTask("Converting Launcher to dex format...");
            File classesDir = new File(tmpOutDir, "classes");
            classesDir.mkdirs();
            File launcherJar = new File(install.getRuntime(),
                    ANDROID_SERVICE_JAR_PATH);
            // The dex file gets its own directory, which is passed to aapt as the final argument.
            AndroidUtils.convertToDex(launcherJar,
                    new File(classesDir, "classes.dex"), 
                    progress.newChild(20));

            // pack resources (with mbs_image.zip) and classes in one .apk file
            // based on AndroidManifest.xml
            progress.subTask("Calling Android Asset Packaging Tool...");
            File androidManifest = new File(androidServiceSrcDir, "AndroidManifest.xml");
            // The arguments are: package, -f to overwrite, -M for the manifest, -I for
            // android.jar, -S for the copied resources and -F for the apk, with the classes
            // directory last.
            List args = new ArrayList();
            args.add("package");
            args.add("-f");
            args.add("-M");
            args.add(androidManifest.getAbsolutePath());
            args.add("-I");
            args.add(androidLib.getAbsolutePath());
            args.add("-S");
            args.add(resourcesDir.getAbsolutePath());
            args.add("-F");
            args.add(outputFile.getAbsolutePath());
            args.add(classesDir.getAbsolutePath());

            callAssetPackagingTool((String[]) args.toArray(new String[args.size()]),
                    progress.newChild(20));

            // sign package file if keystore is provided
            File keystoreFile = new File(androidServiceSrcDir, "android.keystore");
            // Without a keystore the package is left unsigned and the signing share of progress is
            // not consumed.
            if (keystoreFile.exists()) {
                progress.subTask("Signing android package...");
                
                ICertificateDescriptor cert = getSigningCertificate(keystoreFile);
                Map<String, String> signingOptions = new Hashtable<String, String>(2);
                // The digest and signature algorithm names are passed to CertUtils.signJar as
                // option name and value pairs.
                signingOptions.put("-digestalg", "SHA1");
                signingOptions.put("-sigalg", "MD5withRSA");

                IStatus signingStatus = CertUtils.signJar(outputFile, null,
                        cert, signingOptions, 
                        progress.newChild(10));
                if (signingStatus.matches(IStatus.ERROR)) {
                    return signingStatus;
                }
            }
            
            // Returns the archive status rather than OK, so any non-error result from it is
            // preserved.
            return mbsExportStatus;
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                    "Failed to export image! Reason: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the early returns. The apk survives because it is
            // written outside the temporary directory.
            if (tmpOutDir != null) {
                FileUtils.delete(tmpOutDir);
            }
            progress.done();
        }
    }

    /**
     * These hooks do nothing, because export() does not use the base class flow and delegates the
     * image content to ArchiveExporter.
     */
    @Override
    protected IStatus prepareTarget() {
        return null;
    }

    @Override
    protected void cleanup() {}

    @Override
    protected IStatus addJres() {
        return null;
    }

    @Override
    protected IStatus addFiles(Map<String, String> filesToAdd,
            List<String> filesToExclude,
            String targetDir, boolean addSrcDir) {
        return null;
    }

    @Override
    protected IStatus addDirs(List<String> dirsToAdd,
            List<String> filesToExclude, String targetDir) {
        return null;
    }

    @Override
    protected void addFile(File file, String name)
            throws IOException, PostProcessorException {
    }

    @Override
    protected void finish() {
    }

    /**
     * Builds the command from the aapt path followed by args. It then polls the process every 200
     * ms up to 150 times, about 30 seconds. Success requires exit code 0 and an existing output
     * file; every other outcome throws IOException.
     */
    private void callAssetPackagingTool(String[] args, IProgressMonitor monitor) throws IOException {
        monitor.beginTask("Creating Android package", 100);
        try {
            File aaptFile = getAssetPackagingToolLocation();
            if (aaptFile == null) {
                throw new IOException(
                        "Unable to find aapt tool. " +
                        "Check whether Android SDK location is set in preferences.");
            }

            Process process;
            List command = new ArrayList();
            command.add(aaptFile.getAbsolutePath());
            for (int i = 0; i < args.length; i++) {
                command.add(args[i]);
            }
            try {
                process = Runtime.getRuntime().exec((String[]) command.toArray(new String[command.size()]));
            } catch (IOException ioe) {
                // Wraps the launch failure but keeps the original exception as its cause.
                IOException e = new IOException("Cannot create Android package." +
                        " Error occured while executing aapt tool.");
                e.initCause(ioe);
                throw e;
            }

            // Both streams are drained on separate threads so aapt does not stall on a full pipe,
            // and so the output can be quoted in the failure message.
            ProcessOutputReader outputReader =
                    new ProcessOutputReader(process.getInputStream(), "[aapt] Output Reader"); //$NON-NLS-1$
            outputReader.start();
            ProcessOutputReader errorReader =
                    new ProcessOutputReader(process.getErrorStream(), "[aapt] Error Reader"); //$NON-NLS-1$
            errorReader.start();

            // allow the process to finish in 30 sec
            int retries = 150;

            // Remains -1 when the process is never seen to exit, which makes later checks treat it
            // as a failure.
            int result = -1;
            // exitValue throws IllegalThreadStateException while aapt is still running. Each such
            // poll uses one retry, and reaching zero ends the loop as a timeout. An interrupt
            // forces retries to zero, and any real exit code breaks out straight away.
            while (!monitor.isCanceled()) {
                try {
                    Thread.sleep(200);
                    result = process.exitValue();
                } catch (IllegalThreadStateException e) {
                    if (--retries == 0) {
                        break;
                    }
                    continue;
                } catch (InterruptedException e) {
                    // treat interruption as a timeout
                    retries = 0;
                }

                break;
            }

            // ensure reader threads are stopped regardless how process finished
            outputReader.stopReader();
            errorReader.stopReader();

            if (monitor.isCanceled()) {
                // destroy process
                process.destroy();
                // Cancellation is reported only if no zero exit code was seen before the cancel
                // was noticed.
                if (result != 0) {
                    throw new IOException("Packaging operation was cancelled.");
                }
            }
            
            // Checks run in order: success first, then timeout, then failure with the captured
            // output. For example, exit code 1 on the third poll leaves retries at 147 and reaches
            // the last branch.
            if (result == 0 && outputFile.exists()) {
                return;
            } else if (retries == 0) {
                process.destroy();
                throw new IOException(
                        "Cannot create Android package. Operation timed out.");
            } else {
                throw new IOException("Cannot create Android package. "
                        + "\naapt tool output: '" + 
                        outputReader.getOutput() 
                        + "'\naapt tool error: '"
                        + errorReader.getOutput() + "'");
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Searches build-tools version directories, then platform-tools, then
     * platforms/<platform>/tools, and returns the first existing executable. Returns null when no
     * SDK location is set or nothing is found.
     */
    private static File getAssetPackagingToolLocation() {
        String androidSdk = AndroidUtils.getAndroidSdkLocation();
        if (androidSdk == null) {
            return null;
        }

        String aaptExec =
                PlatformUtils.isWindows() ? "aapt.exe" : "aapt"; //$NON-NLS-1$ //$NON-NLS-2$

        // check build tools
        File buildToolsDir = new File(androidSdk, "build-tools"); //$NON-NLS-1$
        if (buildToolsDir.exists() && buildToolsDir.isDirectory()) {
            File[] children = FileUtils.listFiles(buildToolsDir);
            List<String> versionNames = new ArrayList<String>();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    versionNames.add(children[i].getName());
                }
            }
            // newest version first, using plain reverse string order
            Collections.sort(versionNames, Collections.reverseOrder());
            
            for (String version : versionNames) {
                String aaptLocation = MessageFormat.format
                (
                        "{0}/build-tools/{1}/{2}", //$NON-NLS-1$
                        new Object[] {androidSdk, version, aaptExec}
                 );
                 File aaptFile = new File(aaptLocation);
                 if (aaptFile.exists()) {
                    return aaptFile;
                 }
            }
        }

        // check android-sdk tools
        String aaptLocation = MessageFormat.format
        (
                "{0}/platform-tools/{1}", //$NON-NLS-1$
                new Object[] {androidSdk, aaptExec}
         );
        File aaptFile = new File(aaptLocation);
        if (aaptFile.exists()) {
            return aaptFile;
        }

        // check old style tools
        String[] androidPlatforms = AndroidUtils.getAndroidPlatforms(androidSdk);
        for (int i = 0; i < androidPlatforms.length; i++) {
            String androidPlatform = androidPlatforms[i];
            aaptLocation = MessageFormat.format
            (
                    "{0}/platforms/{1}/tools/{2}", //$NON-NLS-1$
                    new Object[] {androidSdk, androidPlatform, aaptExec}
             );
             aaptFile = new File(aaptLocation);
             if (aaptFile.exists()) {
                return aaptFile;
             }
        }

        return null;
    }

    /**
     * Returns the first android.jar found, in the order given by AndroidUtils.getAndroidPlatforms,
     * or null. The result is the -I library for aapt.
     */
    private static File getAndroidLibLocation() {
        String androidSdk = AndroidUtils.getAndroidSdkLocation();
        if (androidSdk == null) {
            return null;
        }

        String[] androidPlatforms = AndroidUtils.getAndroidPlatforms(androidSdk);
        for (int i = 0; i < androidPlatforms.length; i++) {
            String androidPlatform = androidPlatforms[i];
            String libLocation = MessageFormat.format
            (
                    "{0}/platforms/{1}/android.jar", //$NON-NLS-1$
                    new Object[] {androidSdk, androidPlatform}
             );
            File libFile = new File(libLocation);
            if (libFile.exists()) {
                return libFile;
            }
        }

        return null;
    }
    
    /**
     * The descriptor reports the keystore's absolute path as both its uid and its store location.
     * The store type, passwords and alias come from the class constants.
     */
    private static ICertificateDescriptor getSigningCertificate(final File keystoreFile) {
        return new ICertificateDescriptor() {
            public String getUid() {
                return keystoreFile.getAbsolutePath();
            }
            
            public String getStoreType() {
                return SIGNING_KEYSTORE_TYPE;
            }
            
            public String getStorePass() {
                return SIGNING_KEYSTORE_PASS;
            }
            
            public String getStoreLocation() {
                return keystoreFile.getAbsolutePath();
            }
            
            public String getKeyPass() {
                return SIGNING_CERTIFICATE_ALIAS;
            }
            
            public String getAlias() {
                return SIGNING_CERTIFICATE_ALIAS;
            }
        };
    }
}

package com.zalnoren.tools.builder;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.internal.model.BundleModelImpl;
import com.zalnoren.tools.builder.internal.model.TargetBundleImpl;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * This class provides several static methods that help different components to
 * manipulate the {@link ImageDescriptionModel}.
 * 
 */
public final class ModelHelper {

    /**
     * Identifier for the <i>file</i> URI scheme.
     */
    public static final String FILE_SCHEME = "file";

    /**
     * The <i>file:</i> URI scheme prefix defined in {@link #FILE_SCHEME},
     * concatenated with a colon <i>:</i>.
     * 
     * @see #FILE_SCHEME
     * @see #WORKSPACE_SCHEME
     */
    public static final String FILE_PREFIX = FILE_SCHEME + ":"; //$NON-NLS-1$

    /**
     * Identifier for the <i>rel</i> URI scheme that corresponds a relative
     * path.
     */
    public static final String RELATIVE_SCHEME = "rel"; //$NON-NLS-1$

    /**
     * Identifier for the <i>fs</i> URI scheme that corresponds an absolute
     * path.
     */
    public static final String FILE_SYSTEM_SCHEME = "fs"; //$NON-NLS-1$

    /**
     * The <i>fs:</i> URI scheme prefix defined in {@link #FILE_SYSTEM_SCHEME},
     * concatenated with a colon <i>:</i>.
     */
    public static final String FILE_SYSTEM_PREFIX = FILE_SYSTEM_SCHEME + ":"; //$NON-NLS-1$

    /**
     * The <i>rel:</i> URI scheme prefix defined in {@link #RELATIVE_SCHEME},
     * concatenated with a colon <i>:</i>.
     */
    public static final String RELATIVE_PREFIX = RELATIVE_SCHEME + ":"; //$NON-NLS-1$
    
    /**
     * Identifier for the <i>workspace</i> URI scheme.
     */
    public static final String WORKSPACE_SCHEME = "workspace"; //$NON-NLS-1$

    /**
     * The <i>workspace:</i> URI scheme prefix defined in
     * {@link #WORKSPACE_SCHEME}, concatenated with a colon <i>:</i>.
     * 
     * @see #FILE_SCHEME
     * @see #WORKSPACE_SCHEME
     */
    public static final String WORKSPACE_PREFIX = WORKSPACE_SCHEME + ":"; //$NON-NLS-1$

    /**
     * Identifier for the <i>runtime</i> URI scheme.
     */
    public static final String RUNTIME_SCHEME = "runtime"; //$NON-NLS-1$

    /**
     * Compared against lower-cased script ids, so it must stay lower case.
     */
    private static final String DALVIK_ID = "dalvik"; //$NON-NLS-1$

    private ModelHelper() {
        // private constructor
    }

    /**
     * Checks whether the model is android compatible.
     * 
     * @return <code>true</code> if the model is android compatible,
     *         <code>false</code> otherwise.
     */
    public static boolean isAndroidCompatible(ImageDescription image) {

        // Only script components are checked.
        final List<ScriptComponent> scripts = image.getComponents(ScriptComponent.class);
        for (ScriptComponent s : scripts) {
            // The id is lower-cased before the prefix test, so mixed-case ids match too. The first
            // match returns true, and no scripts means false.
            if (s.getId().toLowerCase().startsWith(DALVIK_ID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Brings the bundles in the right order in the image model, so that:
     * <ul>
     * <li>Bundles with lower level of run are first in the order</li>
     * <li>Bundles with higher level of run are last in the order</li>
     * <li>Bundles with equal start level are ordered in no defined way</li>
     * <li>Bundles with start level 0 are always after every other bundle</li>
     * </ul>
     * 
     * @param model
     *            the description model.
     */
    public static void sortBundleModel(ImageDescriptionModel model) {
    	// Equal start levels keep their relative order.
    	sortBundleModel(model, false);
    }
    
    /**
     * Brings the bundles in the right order in the image model, so that:
     * <ul>
     * <li>Bundles with lower level of run are first in the order.</li>
     * <li>Bundles with higher level of run are last in the order.</li>
     * <li>Bundles with equal start level are ordered alphabetically - if second argument is true.</li>
     * <li>Bundles with start level 0 are always after every other bundle.</li>
     * </ul>
     * 
     * @param model
     *            the description model.
     * @param sortByName
     *            bundles with equal start level are ordered alphabetically. 
     */
    public static void sortBundleModel(ImageDescriptionModel model, boolean sortByName) {
        List<BundleModel> bundles = model.getComponents(BundleModel.class);

        int n = bundles.size();
        boolean sorted = true;
        boolean hasChanges = false;

        // This is a bubble sort. Each pass pushes the largest remaining entry to the end, so n
        // shrinks by one per pass. The loop stops after a pass with no swaps. An empty or
        // single-entry list never swaps.
        while (sorted) {
            sorted = false;
            n--;

            for (int i = 0; i < n; i++) {
                BundleModel prev = bundles.get(i);
                BundleModel next = bundles.get(i + 1);

                boolean exchange = false;

                if (prev.getStartLevel() == next.getStartLevel()) {
                	// Equal levels are swapped only when names are compared, and only on a strict
                	// "greater", so without sortByName they keep their relative order.
                	if (sortByName && compareBundleNames(prev.getSymbolicName(), next.getSymbolicName()) > 0) {
                		// for equal start levels the bundles are ordered by name.
                		exchange = true;
                	}
                } else if (next.getStartLevel() != 0) { 
                	// Start level 0 sorts after every nonzero level. A zero-level prev always
                	// moves back past a nonzero next, and a zero-level next never moves forward.
                	// For example, levels 0, 3, 1 end as 1, 3, 0.
                	if (prev.getStartLevel() == 0 || (prev.getStartLevel() > next.getStartLevel())) {
                		// here prev has start level either 0 or greater than next.
                        exchange = true;
                    }
                }

                if (exchange) {
                    bundles.set(i, next);
                    bundles.set(i + 1, prev);
                    sorted = true;
                    hasChanges = true;
                }
            }
        }
        
        // refresh children.
        if (hasChanges) {
        	// Runs only if something moved. Each bundle is removed and re-added at its sorted
        	// index, so the model's component order follows the list.
        	for (int i = 0; i < bundles.size(); i++) {
        		model.removeComponent(bundles.get(i));
        		model.addComponent(bundles.get(i), i);
        	}
        }
    }

    /**
     * Makes given location relative to the passed location by stripping the
     * common start of both locations.
     * 
     * @param location
     *            URI string of the location that has to be made relative.
     * @param relativeTo
     *            the location whereupon the give location should be made
     *            relative.
     * @return URI representing the relative path. The path part of the
     *         generated URI represents the stripped common start of file path,
     *         e.g.: "/pool/bundle.jar".
     * @throws URISyntaxException
     *             if the given locations are not valid.
     */
    public static URI getRelativePath(String location, String relativeTo)
            throws URISyntaxException {
        final URI locationUri = new URI(location);

        // An already relative location is returned before relativeTo is parsed, so relativeTo is
        // not checked in that case.
        if (isRelativePath(location)) {
            return locationUri;
        }
        final URI relativeToUri = new URI(relativeTo);

        String locPath = locationUri.getPath();
        // Opaque URIs, whose part after the scheme has no leading "/", have no path and come back
        // unchanged.
        if (locPath == null) {
            return locationUri;
        }

        IPath path = new Path(locPath);
        final IPath relPath = path.makeRelativeTo(new Path(relativeToUri
                .getPath()));

        // An unchanged path object means nothing could be stripped, so the location is returned as
        // given.
        if (relPath == path) {
            return locationUri;
        }

        final String scheme = locationUri.getScheme();
        if (FILE_SYSTEM_SCHEME.equals(scheme)) {
            // The leading "/" is needed because the URI constructor rejects a relative path once a
            // scheme is set. For example, "fs:/a/b/pool/bundle.jar" against "file:/a/b" gives
            // "fs:/pool/bundle.jar", and any other scheme yields "rel:/pool/bundle.jar".
            return new URI(FILE_SYSTEM_SCHEME, null, "/" + relPath.toString(), null); //$NON-NLS-1$
        } else { // default.
            return new URI(RELATIVE_SCHEME, null, "/" + relPath.toString(), null); //$NON-NLS-1$
        }
    }

    /**
     * Method transforms the relative location path to an absolute path URI. The
     * method is equivalent to {@link #getAbsolutePath(URI, URI)}, but the input
     * locations are specified as Strings instead of URIs.
     * 
     * @param location
     *            URI String of the relative path.
     * @param base
     *            URI String of the base path.
     * @return the absolute URI of the given relative path.
     * @throws IllegalArgumentException
     *             if the scheme of the passed relative location is unsupported.
     * @throws URISyntaxException
     *             if the passed URI Strings have invalid format.
     */
    public static URI getAbsolutePath(String location, String base)
            throws IllegalArgumentException, URISyntaxException {
        final URI rel = new URI(location);
        final URI baseURI = new URI(base);

        return getAbsolutePath(rel, baseURI);
    }

    /**
     * Method transforms the relative location path to an absolute path URI.
     * 
     * @param location
     *            relative path.
     * @param base
     *            base path.
     * @return the absolute URI of the given relative path.
     * @throws IllegalArgumentException
     *             if the scheme of the passed relative location is unsupported
     *             (the scheme may be: "rel", "fs" or "file").
     */
    public static URI getAbsolutePath(URI location, URI base)
            throws IllegalArgumentException {
        final String scheme = location.getScheme();

        // absolute path.
        if (FILE_SCHEME.equals(scheme)) {
            // A file URI is already absolute, so base is ignored.
            return location;
        }

        // check if relative.
        if (!(RELATIVE_SCHEME.equals(scheme) || FILE_SYSTEM_SCHEME
                .equals(scheme))) {
            throw new IllegalArgumentException(
                    "Location has unsupported scheme: " + scheme); //$NON-NLS-1$
        }

        String relPath = location.getSchemeSpecificPart();
        // on some platform uri's by default start with directory separator.
        if (relPath.startsWith("/")) { //$NON-NLS-1$
            // The leading "/" is dropped so the remainder is joined as a path below the base.
            relPath = relPath.substring(1);
        }

        // make the path absolute.
        final IPath basePath = new Path(base.getPath());
        // For example, "rel:/pool/b.jar" with base "file:/img/dir" gives "/img/dir/pool/b.jar",
        // returned as "file:/img/dir/pool/b.jar". An "fs" location keeps the "fs" scheme.
        String uriPath = basePath.append(relPath).toString();

        if (!uriPath.startsWith("/")) { //$NON-NLS-1$
            // The URI constructor requires a path starting with "/" once a scheme is given.
            uriPath = "/" + uriPath; //$NON-NLS-1$
        }
        try {
            if (FILE_SYSTEM_SCHEME.equals(scheme)) {
                return new URI(FILE_SYSTEM_SCHEME, null, uriPath, null);
            } else {
                return new URI(FILE_SCHEME, null, uriPath, null);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Failed to generate absolute resource URI: scheme="
                            + FILE_SCHEME + "; path=" + uriPath); //$NON-NLS-1$
        }
    }

    /**
     * Checks if the passed location string is relative.
     * 
     * @param location
     *            the location string to check.
     * @return <code>true</code> if the location denotes a relative URI, or
     *         <code>false</code> otherwise.
     */
    public static boolean isRelativePath(String location) {
        final URI locationUri;
        try {
            locationUri = new URI(location);
        } catch (URISyntaxException e) {
            // An unparsable location is reported as not relative.
            return false;
        }

        final String scheme = locationUri.getScheme();
        // "rel" is always relative. Locations without a scheme or with any scheme other than "rel"
        // and "fs" are never relative.
        if (RELATIVE_SCHEME.equals(scheme)) {
            return true;
        }
        if (!FILE_SYSTEM_SCHEME.equals(scheme)) {
            return false;
        }
        // fs:... the path is platform dependent.
        final File file = new File(location.substring(FILE_SYSTEM_PREFIX
                .length()));

        // For "fs" the text after the prefix is judged as a native path, so the answer depends on
        // the platform. "fs:/opt/x" is absolute on Unix-like systems but not on Windows, which
        // needs a drive.
        return !file.isAbsolute();
    }

    /**
     * Checks if the passed location string represents a file-system resource.
     * 
     * @param location
     *            the location string to check.
     * @return <code>true</code> if the location denotes a valid file-system
     *         URI, or <code>false</code> otherwise. Valid schemes could be one
     *         of: "fs", "rel" and "file".
     * @see #isRelativePath(String)
     */
    public static boolean isFileSystemPath(String location) {
        final URI locationUri;
        try {
            locationUri = new URI(location);
        } catch (URISyntaxException e) {
            return false;
        }

        final String scheme = locationUri.getScheme();
        // Only rel, fs and file count. Workspace and runtime locations, scheme-less strings and
        // unparsable ones give false.
        if (RELATIVE_SCHEME.equals(scheme) || FILE_SYSTEM_SCHEME.equals(scheme)
                || FILE_SCHEME.equals(scheme)) {
            return true;
        }
        return false;
    }

    /**
     * Calculates the containing folder of the passed location.
     * 
     * @param location
     *            the location String that is to resolve.
     * @return URI of the containing folder of the passed location.
     * @throws IllegalArgumentException
     *             if the location is in unsupported scheme.
     * @throws URISyntaxException
     *             if the location String is invalid URI string.
     */
    public static URI getContainingFolder(String location)
            throws IllegalArgumentException, URISyntaxException {
        return getContainingFolder(new URI(location));
    }

    /**
     * Calculates the containing folder of the passed location.
     * 
     * @param location
     *            the location that is to resolve.
     * @return URI of the containing folder of the passed location.
     * @throws IllegalArgumentException
     *             if the location is in unsupported scheme.
     */
    public static URI getContainingFolder(URI location)
            throws IllegalArgumentException {
        // The folder is the parent of the resolved File, so every scheme resolveToFile accepts is
        // accepted here.
        return resolveToFile(location).getParentFile().toURI();
    }

    /**
     * Resolves the specified location URI to an actual file system resource. If
     * the input location is <i>workspace</i> relative, the URI path is used
     * as a workspace-relative or absolute path depending on the latter starts
     * with <i>"/"</i> or not' e.g:
     * <ul>
     * <li>
     * workspace:/dir/bundle.jar - workspace absolute path <i>/dir/bundle.jar</i> </li
     * >
     * <li>workspace:dir/bundle.jar - workspace relative path <i>dir/bundle.jar</i>
     * </li>
     * </ul>
     * 
     * @param location
     *            the URI of the resource to resolve.
     * @return the corresponding {@link File} that represents the resolved
     *         resource.
     * @throws IllegalArgumentException
     *             if the location is of unsupported scheme or fails to resolve
     *             <i>runtime</i> URI as the latter is not provided.
     */
    public static File resolveToFile(URI location) 
            throws IllegalArgumentException {
        File resolved;
        final String scheme = location.getScheme();
        
        // The location must carry a scheme. A workspace path is looked up from the workspace root.
        if (scheme.equals(WORKSPACE_SCHEME)) {
            final Path resourcePath = new Path(location.getPath() != null
                    ? location.getPath() : location.getSchemeSpecificPart());            
            final IFile resource = ResourcesPlugin.getWorkspace().getRoot().getFile(
                    resourcePath);
            
            resolved = resource.getLocation().toFile();
        } else if (scheme.equals(RUNTIME_SCHEME)) {
            final String runtimeLocation = BuilderPlugin.getRuntimeLocation();
            if (runtimeLocation == null) {
                // A runtime location cannot be resolved until the plug-in's runtime location is
                // set.
                throw new IllegalArgumentException("Runtime location is not set!");
            }
            
            String relPath = location.getSchemeSpecificPart();
            // on some platform uri's by default start with directory separator.
            if (relPath.startsWith("/")) { //$NON-NLS-1$
                // The leading "/" is dropped so the rest is joined below the runtime location. For
                // example, "runtime:/lib/x.jar" with "/opt/rt" gives "/opt/rt/lib/x.jar".
                relPath = relPath.substring(1);
            }
            
            final IPath basePath = new Path(runtimeLocation);
            
            resolved = basePath.append(relPath).toFile();
        } else if (scheme.equals(FILE_SYSTEM_SCHEME)) {
            // An "fs" location names a path of the file system.
            resolved = new File(location.getSchemeSpecificPart());
        } else {
            // Any other scheme goes to the File(URI) constructor, which accepts only absolute
            // hierarchical "file" URIs and throws IllegalArgumentException for the rest. This
            // includes "rel".
            resolved = new File(location);
        }

        return resolved; 
    }

    /**
     * Converts the passed String representing a URI to a correct URI as in rfc2396. Specially
     * escaped characters (e.g. %20 as spaces) are preserved and characters that should be
     * escaped (e.g. spaces in file paths) are escaped. Preserve their escaped form.    
     *  
     * @param uri the URI to convert. 
     * @return the corresponding URI from the given String.
     * @throws URISyntaxException occurs if the passed string cannot be converted to a valid
     *         URI using the rules in rfc2396.
     * @see java.net.URI
     */
    public static URI uriFromString(String uri) throws URISyntaxException {
        return URIUtil.fromString(uri);
    }
    
    /**
     * De-escape special characters (For example %20 is replaced with space character).
     * 
     * @param uri the uri to decode.
     * @return the decoded uri.
     * @throws URISyntaxException if uri is invalid.
     */
    public static String decodeURI(final String uri) throws URISyntaxException {
        // Percent-escapes are decoded, e.g. "file:/a%20b" becomes "file:/a b".
        return URIUtil.toUnencodedString(new URI(uri));
    }
    
    /**
     * Gets corresponding bundle location as <code>File</code> 
     * for <code>BundleModelImpl</code> and <code>TargetBundleImpl</code> objects.
     * 
     * @param model the bundle description.
     * @return corresponding file on the file system of the bundle JAR file.
     * @throws URISyntaxException if the given bundle location is invalid.
     */
    public static File getBundleFile(final BundleModel model) 
            throws URISyntaxException {
        final String location = model.getLocation();
        // A bundle without a location has no file.
        if (location == null) {
            return null;
        }
        
        // Target bundles take their file from the PDE model's install location. Without a bundle
        // object the method falls through to null.
        if (model instanceof TargetBundleImpl) {
            // get file directly from corresponding bundle if possible.
            // in most cases the obtained location will be file system location.
            IPluginModelBase bundle = (IPluginModelBase) model.getBundleObject();
            if (bundle != null) {
                String locationToShow = bundle.getInstallLocation();
                // the install location may end with a backslash; strip it.
                if (locationToShow != null && locationToShow.endsWith("\\")) {
                    locationToShow = locationToShow.substring(0,
                            locationToShow.length() - 1);
                }
                return locationToShow != null ? new File(locationToShow) : null;
            }
        } else if (model instanceof BundleModelImpl) {
            final String imagePath = model.getImageDescription() != null 
                    ? model.getImageDescription().getLocation() : null;
            final String containing = imagePath != null 
                    ? getContainingFolder(imagePath).toString() : null;
                
            // A relative location needs the image description's folder as its base. Without an
            // image it cannot be resolved, so null is returned.
            if (isRelativePath(location) && containing == null) {
                return null;
            }
            
            // getAbsolutePath accepts only rel, fs and file locations and throws
            // IllegalArgumentException for any other scheme.
            return resolveToFile(getAbsolutePath(location, 
                    (containing != null) ? containing : "")); //$NON-NLS-1$
        }
        
        // Other BundleModel implementations have no known file.
        return null;
    }
    
    /**
     * Checks whether passed string represents a URI in the PDE plug-in.
     * The URI scheme specific part is left in plug-in specific format.
     * 
     * @param location the URI string to check.
     * @return <code>true</code> if the <code>location</code> is a PDE plug-in 
     * URI; <code>false</code> if the URI is not a PDE URI.
     * @throws IllegalArgumentException when the location is <code>null</code>.
     */
    public static boolean isPDEBundleLocation(String location) {
        if (location == null) {
            // Null is rejected rather than reported as a non-PDE location.
            throw new IllegalArgumentException("Unknown location");
        }
        
        String scheme = null;
        try {
            scheme = getScheme(location);
        } catch (IllegalArgumentException e) {
            // A string without a colon has no scheme and is not a PDE location.
            return false;
        }
        // any of the schemes below denotes a URI in the PDE format.
        if (!"target".equals(scheme)
                && !"tp".equals(scheme)
                && !"ws".equals(scheme)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the scheme component of the passed URI.
     * 
     * @param location the URI string.
     * @return the scheme component of this URI Strings.
     * @throws IllegalArgumentException when no or invalid scheme specification 
     * is found in the URI string.
     */
    public static String getScheme(String location) {
        final int idx = location.indexOf(':');
        
        if (idx == -1) {
            throw new IllegalArgumentException(
                    "Location scheme is not specified: " + location);
        }
        
        // Everything before the first colon is returned without validation, so a Windows path such
        // as "C:\x" yields "C".
        return location.substring(0, idx);
    }
    
    /**
     * Gets the workspace location of the given file.
     * 
     * @param file the workspace file to normalize.
     * @return the normalized corresponding location.
     */
    public static String getWorkspaceDescriptionLocation(
        final IPath file) throws CoreException {
        String path = file.toOSString();
        
        // Windows separators become "/" so the result is the same on every platform, e.g.
        // "proj\img.xml" gives "workspace:/proj/img.xml".
        path = path.replace(File.separatorChar, '/');
        
        if (!path.startsWith("/")) { //$NON-NLS-1$
            // The URI constructor requires a path starting with "/" when a scheme is given.
            path = "/" + path; //$NON-NLS-1$
        }

        try {
            return new URI(WORKSPACE_SCHEME, null, path, null).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        
        // Null is returned only if the URI cannot be built.
        return null;
    }
    
    /**
     * Compares bundle names <br>
     * Implementation is null-safe.
     * 
     * @return The value <code>0</code> indicates the Strings are equivalent;
     *         a value less than <code>0</code> indicates the the first String precedes the second;
     *         a value greater than <code>0</code> indicates the first String follows the second.
     */
    private static int compareBundleNames(final String b1, final String b2) {
    	if (b1 != null) {
    		// Non-null names come before null ones, and two nulls compare equal.
    		return b2 != null ? b1.compareTo(b2) : -1;
    	} else {
    		return b2 != null ? 1 : 0;
    	}
    }

    /**
     * Gets the proper form of the device path supported by URI or File format.
     * 
     * @param location an absolute or relative location device path.
     * @param uriPath <code>true</code> to cast as URI;<code>false</code> otherwise.
     * @return proper form of the device path.
     */
    public static String getCorrectLocation(String location, boolean uriPath) {
        final IPath path = new Path(location);
        // Absolute locations go through File.toURI, so native separators become "/". For uriPath
        // only the URI path is returned.
        if (path.isAbsolute()) {
            // the location is absolute: normalize it in URI notation (if necessary)
            final URI uri = path.toFile().toURI();
            if (uriPath) {
            	return uri.getPath();
            }
            
            final String scheme = uri.getScheme();
            if (scheme != null) {
                // strip the scheme part
                return uri.toString().substring(scheme.length() + 1);
            }
        }
        // the location is relative - strip the absolute parent part.
        final File filePath  = path.toFile();
        // A relative location is resolved against the JVM working directory. The text before the
        // relative part is the absolute parent that is later cut off.
        final String absolutePath = filePath.getAbsolutePath();
        int index = absolutePath.indexOf(filePath.toString());
        final String absParent = absolutePath.substring(0, index);
        URI pathUri = filePath.toURI();
        try {
            pathUri = new URI("file:" + (absolutePath.startsWith("/") ? "" : "/") //$NON-NLS-1$
                    + absolutePath.replace("\\", "/"));
        } catch (URISyntaxException e) {
        }
        String convertedLocation = uriPath ? pathUri.getPath() : pathUri.toString();
        // Paths starting with ".." keep everything from the first ".." on. Other paths keep only
        // what follows the parent directory's URI form.
        if (path.toString().startsWith("..")) {
            index = convertedLocation.indexOf("..");
        } else {
            final File parentFile = new File(absParent);
            if (uriPath) {
            	index = parentFile.toURI().getPath().length();
            } else {
            	index = parentFile.toURI().toString().length();
            }

        }
        convertedLocation = convertedLocation.substring(index);
        
        return convertedLocation;
    }
}

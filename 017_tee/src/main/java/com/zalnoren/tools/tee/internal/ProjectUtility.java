package com.zalnoren.tools.tee.internal;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.tee.ITestProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.IBaseModel;
import org.eclipse.pde.internal.core.ibundle.IBundle;
import org.eclipse.pde.internal.core.ibundle.IBundleModel;
import org.eclipse.pde.internal.core.ibundle.IBundlePluginModelBase;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.eclipse.pde.internal.ui.util.ModelModification;
import org.eclipse.pde.internal.ui.util.PDEModelUtility;
import org.osgi.framework.BundleException;

/**
 * Provides common static methods for manipulating with a Java projects. This class
 * provides util methods like getting the <code>META-INF/MANIFEST.MF</code> associated
 * with a JAR or a project, updating the manifest of a project, determining if given
 * project is a PDE project, cleaning the markers on a file etc.
 */
@SuppressWarnings("restriction")
public final class ProjectUtility {
    private ProjectUtility() {
        // Nobody can create instance of this class.
    }

    /**
     * The ID of the PDE plug-in project nature.
     */
    private static final String PDE_NATURE_ID = "org.eclipse.pde.PluginNature"; //$NON-NLS-1$
    /**
     * An array of headers required in the MANIFEST.MF file of a project in order to be considered
     * part of the TEE.
     */
    private static final String[] REQUIRED_HEADERS = new String[] {
            TEEConstants.TEST_CASE_CLASS, TEEConstants.TFW_NAME
    };
    /**
     * File extensions that are considered TEE files.
     */
    private static final String[] TEST_FILE_EXTENSIONS = new String[] {
            "jar", "zip" //$NON-NLS-1$ //$NON-NLS-2$
    };

    /**
     * Determines whether the given project is PDE project. Note that the method
     * may fail and return <code>false</code> if the given <code>aProject</code>
     * does not exist or is closed.
     *
     * @param aProject the project to test.
     * @return <code>true</code> if the given project is PDE project and <code>false</code> otherwise.
     */
    public static boolean isPDEProject(final IProject aProject) {
        // exists() and isOpen() are checked first because hasNature throws a CoreException for a
        // missing or closed project. The catch still turns any other failure into false.
        try {
            if (aProject.exists() && aProject.isOpen() && aProject.hasNature(PDE_NATURE_ID)) {
                return true;
            }
            return false;
        } catch (CoreException e) {
            return false;
        }
    }

    /**
     * Cleans the existing markers on the specified file.
     *
     * @param aFile the file for which markers are to be removed.
     * @param aMonitor the progress monitor to use.
     * @exception CoreException if this method fails. Reasons include:
     * <ul>
     * <li> The file does not exist.</li>
     * </ul>
     */
    @SuppressWarnings("deprecation")
    public static void cleanMarkers(final IFile aFile, IProgressMonitor aMonitor) throws CoreException {
        if (aMonitor == null) {
            aMonitor = new NullProgressMonitor();
        }
        // One unit of work, the single deleteMarkers call. The file name is shown in the task
        // name.
        SubMonitor sub = SubMonitor.convert(aMonitor, NLS.bind(NLSMessages.ProjectUtility_CleaningMarkers,
                aFile.getName()), 1);
        try {
            // Removes markers of this type and of its subtypes. DEPTH_ZERO limits this to the file
            // itself, not any child resources.
            aFile.deleteMarkers("com.zalnoren.tools.tee.problem", true, IResource.DEPTH_ZERO); //$NON-NLS-1$
            sub.worked(1);
        } finally {
            // Runs in finally so the monitor is completed even when deleteMarkers throws.
            sub.done();
        }
    }

    /**
     * Gets the manifest associated with a PDE project. The manifest is acquired
     * from the <code>META-INF/MANIFEST.MF</code> file descriptor of the project.
     * Note that the method is a short for a {@link #getJarManifest(IFile)}.
     *
     * @param aProject the project from which the manifest should be obtained.
     *
     * @return the key-value set of manifest headers or <code>null</code>
     * if the given <code>aProject</code> does not exist, or is not a PDE
     * project.
     */
    public static Map<String, String> getPDEManifest(final IProject aProject) {
        // Missing, closed and non-PDE projects give null rather than an empty map. A PDE project
        // whose manifest file is absent gives an empty map instead.
        if (!isPDEProject(aProject)) {
            return null;
        }
        // getJarManifest(IFile) turns a missing manifest file into an empty map.
        final IFile manifestFile = getPDEManifestFile(aProject);
        return getJarManifest(manifestFile);
    }

    /**
     * Gets the manifest from a manifest file. If the <code>jarFile</code>
     * does not exist, an empty map will be returned. The method will not throw a
     * {@link BundleException}, an {@link IOException} or a {@link CoreException}.
     *
     * @param jarFile the file to get the manifest from.
     *
     * @return the map of manifest headers or empty map if the file does not exist.
     */
    public static Map<String, String> getJarManifest(final IFile jarFile) {
        // The result is never null. Read and parse failures are swallowed, and the map is returned
        // as it stands.
        Map<String, String> result = new HashMap<String, String>();
        if ((jarFile != null) && (jarFile.exists())) {
            try {
                ManifestElement.parseBundleManifest(jarFile.getContents(), result);
            } catch (IOException ioe) {
                // File not found.
            } catch (BundleException be) {
                // Incorrect manifest format.
            } catch (CoreException ce) {
                // Problem either refreshing the IFile instance or getting its contents.
            }
        }
        return result;
    }

    /**
     * Gets the manifest from a JAR file. The file must be of type JAR. The method
     * does not check if the <code>jarFile</code> is of certain type. If the <code>jarFile</code>
     * does not exist or does not have a manifest, an empty map will be returned.
     * The method will not throw a {@link BundleException} or an {@link IOException}.
     *
     * @param jarFile the JAR file to get the manifest from.
     *
     * @return the map of manifest headers or empty map if the file does not exist.
     */
    public static Map<String, String> getJarManifest(final File jarFile) {
        // The result is never null. An open or parse failure is swallowed, and the map is returned
        // as it stands.
        Map<String, String> result = new HashMap<String, String>();
        if ((jarFile != null) && (jarFile.exists())) {
            JarFile zip = null;
            try {
                zip = new JarFile(jarFile);
                // JarFile.MANIFEST_NAME is "META-INF/MANIFEST.MF". A JAR without that entry gives
                // an empty map.
                JarEntry entry = zip.getJarEntry(JarFile.MANIFEST_NAME);
                if (entry != null) {
                    ManifestElement.parseBundleManifest(zip.getInputStream(entry), result);
                }
            } catch (BundleException be) {
                // Incorrect manifest format.
            } catch (IOException ioe) {
                // File not found.
            } finally {
                // Runs on every path, including when the JarFile constructor failed and zip is
                // still null.
                FileUtils.close(new ZipFile[] { zip });
            }
        }
        return result;
    }

    /**
     * Gives the manifest file for a specified project.
     *
     * @param aProject the project for which to return the manifest.
     * @return the <code>IFile</code> holding the manifest.
     */
    public static IFile getPDEManifestFile(final IProject aProject) {
        return PDEProject.getManifest(aProject);
    }

    /**
     * Updates the existing manifest by changing the values or adding new headers
     * from <code>headers</code>. I.e. the method will modify the <code>META-INF/MANIFEST.MF</code>
     * of the provided <code>project</code> so that <code>headers</code> could be added
     * to it.
     *
     * @param project the project which contains the manifest to be updated. The manifest
     * will be found at <code>META-INF/MANIFEST.MF</code>.
     * @param headers the manifest headers which are to be added to the project's manifest.
     * @param aMonitor the progress monitor used for checking for cancellation and
     * reporting progress.
     */
    public static void updateProjectManifest(final IProject project,
            final Map<String, String> headers, IProgressMonitor aMonitor) {
        if (aMonitor == null) {
            aMonitor = new NullProgressMonitor();
        }
        // Each entry in headers replaces the header of that name or adds it. Headers not in the
        // map are left as they are. One header is set per modification: with the manifest open in
        // its editor, PDE puts a new header after the one before it by name, which has no place in
        // the text yet when both are new in the same modification.
        for (final Map.Entry<String, String> entry : headers.entrySet()) {
            ModelModification mod = new ModelModification(project) {
                protected void modifyModel(IBaseModel plugin, IProgressMonitor monitor) throws CoreException {
                    // Models that are not bundle based, or have no bundle model, are left unchanged
                    // without an error.
                    if (plugin instanceof IBundlePluginModelBase) {
                        IBundleModel model = ((IBundlePluginModelBase) plugin).getBundleModel();
                        if (model == null) {
                            return;
                        }
                        IBundle bundle = model.getBundle();
                        bundle.setHeader(entry.getKey(), entry.getValue());
                    }
                }
            };
            PDEModelUtility.modifyModel(mod, aMonitor);
        }
    }

    /**
     * Determines whether the given project represents a TEE test.
     * <p>
     * A project is a TEE test if a registered test provider reports it as a testcase,
     * or if the headers defined at <code>{@link #REQUIRED_HEADERS}</code> are present
     * in its manifest and the root test class can be found in the project.
     *
     * @param aProject the project to check whether it is a TEE test. Note that the project
     * must be an existing PDE project.
     *
     * @return <code>true</code> if the project is a TEE test and <code>false</code> otherwise.
     */
    public static boolean isTEEProject(IProject aProject) {
        if (aProject == null) {
            return false;
        }
        // Registered providers are asked first. Any one of them claiming the project makes it a
        // TEE test without looking at the manifest.
        TestsRegistry registry = TestsRegistry.getInstance();
        Map<String, ITestProvider> providers = registry.getTestProviders();
        Iterator providersIter = providers.values().iterator();
        while (providersIter.hasNext()) {
            ITestProvider provider = (ITestProvider) providersIter.next();
            if (provider.isTestcase(aProject)) {
                return true;
            }
        }
        // Otherwise the manifest decides: both REQUIRED_HEADERS must be present, TestCase-Class
        // must hold exactly one element, and that class must be found in the Java project. A null
        // or empty manifest means false, which covers non-PDE projects.
        Map<String, String> headers = getPDEManifest(aProject);
        if ((headers == null) || (headers.isEmpty())) {
            return false;
        }
        boolean isTeeProject = true;
        try {
            for (int i = 0; i < REQUIRED_HEADERS.length; i++) {
                if (!headers.containsKey(REQUIRED_HEADERS[i])) {
                    isTeeProject = false;
                    break;
                }
            }
            // Make sure that project is not empty and contains the required by TEE classes.
            if (isTeeProject) {
                // Set it again to false as if something goes with the java project it may
                // be necessary to return false.
                isTeeProject = false;
                String tcClassValue = headers.get(TEEConstants.TEST_CASE_CLASS);
                // For example, "TestCase-Class: com.a.RootTest" gives one element with value
                // "com.a.RootTest". A comma-separated list gives several elements and is rejected.
                ManifestElement[] tcClass = ManifestElement.parseHeader(TEEConstants.TEST_CASE_CLASS, tcClassValue);
                if (tcClass != null && tcClass.length == 1) {
                    String rootTcClassName = tcClass[0].getValue();
                    IJavaProject javaProject = JavaCore.create(aProject);
                    try {
                        // findType searches the project's build path, so a class reached through a
                        // library or required project also counts.
                        isTeeProject = (javaProject != null) ? (javaProject.findType(rootTcClassName) != null) : false;
                    } catch (JavaModelException e) {
                        // isTeeProject will be false.
                    }
                }
            }
        } catch (BundleException e) {
            // The TestCase-Class header is malformed.
        }

        return isTeeProject;
    }

    /**
     * Determines whether the given file is considered belonging to the testing
     * framework and accordingly to the TEE. This is done by checking whether the
     * <code>testFile</code> exists and is of extension being <code>jar</code> or <code>zip</code>.
     *
     * @param testFile the file to test.
     *
     * @return true if the file is considered a part of the testing framework and <code>false</code> otherwise.
     */
    public static boolean isTEETestFile(IFile testFile) {
        // The extension match is case-sensitive, so "TEST.JAR" is rejected. A file with no
        // extension gives null, which never matches.
        if ((testFile != null) && (testFile.exists())) {
            for (int i = 0; i < TEST_FILE_EXTENSIONS.length; i++) {
                if (TEST_FILE_EXTENSIONS[i].equals(testFile.getFileExtension())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Determines whether the given file is actually a test file. The method differs from the {@link #isTEETest(File)} that
     * it first tests whether <code>testFile</code> exists and then tests the file at its location.
     *
     * @param testFile the JAR file to test for being of processing by the TEE.
     *
     * @return <code>true</code> if the <code>testFile</code> is compatible
     * for being processed by TEE and <code>false</code> otherwise. If <code>testFile</code>
     * is <code>null</code> or does not exist the method will return <code>false</code>.
     */
    public static boolean isTEETest(IFile testFile) {
        if ((testFile != null) && (testFile.exists())) {
            // The manifest is read from the file at its local file system location, not through
            // the workspace.
            return isTEETest(testFile.getLocation().toFile());
        }
        return false;
    }

    /**
     * Determines whether a JAR file is testcase, i.e. whether its manifest contains
     * all headers from {@link #REQUIRED_HEADERS}.
     *
     * @param testFile the JAR file to test for being a testcase.
     *
     * @return <code>true</code> if the <code>testFile</code> is a testcase
     * or <code>false</code> otherwise.
     */
    public static boolean isTEETest(File testFile) {
        // Only the presence of the headers is checked, not their values. A missing file, a non-JAR
        // or an unreadable manifest gives an empty map and so false.
        Map<String, String> manifest = getJarManifest(testFile);
        if (manifest.isEmpty()) {
            return false;
        }
        for (int i = 0; i < REQUIRED_HEADERS.length; i++) {
            if (!manifest.containsKey(REQUIRED_HEADERS[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the launcher bundle of a project. The first provider that claims the project decides,
     * and providers are visited in the registry map's order, which is not fixed. A provider that
     * returns null ends the search with null. A provider that throws is skipped and the next one
     * is tried. If none answers, the bundle known to the launcher under the project's bundle entry
     * key is returned.
     */
    public static com.zalnoren.tools.rlauncher.configuration.IBundle getBundle(final IProject project) {
        TestsRegistry registry = TestsRegistry.getInstance();
        Map<String, ITestProvider> providers = registry.getTestProviders();
        Iterator<ITestProvider> iter = providers.values().iterator();
        while (iter.hasNext()) {
            ITestProvider provider = iter.next();
            if (provider.isTestcase(project)) {
                try {
                    return provider.getTestcaseBundle(project);
                } catch (CoreException e) {
                    // Fall back to the bundle known to the launcher.
                }
            }
        }
        String bundleEntryKey = Helper.getBundleEntryKey(project);
        return BundlesProvider.getInstance().getBundle(bundleEntryKey);
    }

    /**
     * Gets the testing framework of a project.
     *
     * @param aProject the project for which to obtain the testing framework.
     * @return same as {@link #getTestingFramework(File)}
     */
    public static TFWId getTestingFramework(final IProject aProject) {
        // An open project that is not a PDE project is not rejected here. getPDEManifest then
        // returns null, and getHeader turns that into null.
        if ((aProject == null) || (!aProject.exists()) || (!aProject.isOpen())) {
            return null;
        }
        try {
            Map<String, String> manifest = getPDEManifest(aProject);
            String tfwName = getHeader(manifest, TEEConstants.TFW_NAME);
            String tfwVersion = getHeader(manifest, TEEConstants.TFW_VER);
            // Both TFW-Name and TFW-Version must be present with exactly one element each, because
            // TFWId rejects a null part.
            if ((tfwName == null) || (tfwVersion == null)) {
                return null;
            }
            return new TFWId(tfwName, tfwVersion);
        } catch (BundleException e) {
            // Invalid manifest headers.
        }
        return null;
    }

    /**
     * Gets the testing framework of a test file. The method is the same as {@link #getTestingFramework(File)}
     * but with the difference that if <code>testFile</code> does not exist it returns <code>null</code>.
     *
     * @param testFile the file for which to get the testing framework.
     *
     * @return the identification of the testing framework that the <code>testFile</code>
     * has associated with.
     */
    public static TFWId getTestingFramework(IFile testFile) {
        if ((testFile != null) && (testFile.exists())) {
            return getTestingFramework(testFile.getLocation().toFile());
        }
        return null;
    }

    /**
     * Gets the testing framework of a test file. The file is associated with a testing
     * framework if and only if such a framework is specified in the manifest of
     * <code>testFile</code>.
     *
     * @param testFile the file the manifest of which to be checked for testing framework.
     *
     * @return the identification of the testing framework that the <code>testFile</code>
     * has associated with or <code>null</code> if <code>testFile</code> does not have
     * associated with it such framework.
     */
    public static TFWId getTestingFramework(File testFile) {
        // A missing or unreadable file gives an empty map, so the result is null.
        Map<String, String> manifest = getJarManifest(testFile);
        try {
            String tfwName = getHeader(manifest, TEEConstants.TFW_NAME);
            String tfwVersion = getHeader(manifest, TEEConstants.TFW_VER);
            if ((tfwName == null) || (tfwVersion == null)) {
                return null;
            }
            return new TFWId(tfwName, tfwVersion);
        } catch (BundleException e) {
            // Invalid manifest headers.
        }
        return null;
    }

    /**
     * Gets the type object of a selected Java element. The selection can be
     * either Java element (IJavaElement), or some resource (form Java project)
     * from which a Java element can be created or some object that is adaptable
     * to any of these.
     *
     * @param selection the selected Java element or object adaptable to it.
     *
     * @return type object of the <code>selection</code> or <code>null</code> if
     *         non of them is possible.
     */
    public static IType getType(Object selection) {
        // Tried in order: the selection as a Java element, as a resource, then through its
        // IJavaElement adapter, and last through its IResource adapter.
        IJavaElement element = null;
        if (selection instanceof IJavaElement) {
            element = (IJavaElement) selection;
        } else if (selection instanceof IResource) {
            element = JavaCore.create((IResource) selection);
            if (element == null) {
                return null;
            }
        } else if (selection instanceof IAdaptable) {
            element = (IJavaElement) ((IAdaptable) selection)
                    .getAdapter(IJavaElement.class);
            if (element == null) {
                IResource resource = (IResource) ((IAdaptable) selection)
                        .getAdapter(IResource.class);
                element = JavaCore.create(resource);
                if (element == null) {
                    return null;
                }
            }
        }

        IType testType = null;
        // A compilation unit gives its primary type, the one named like the file, which may be
        // null. Any other element kind, such as a package or a method, gives null.
        if (element instanceof ICompilationUnit) {
            testType = ((ICompilationUnit) element).findPrimaryType();
        } else if (element instanceof IType) {
            testType = (IType) element;
        }
        return testType;
    }

    /**
     * Checks whether the Java type is an runnable test case. A Java type can be
     * runnable test case if it:
     * <ul>
     * <li>contains the public static <code>suite()</code> method returning a JUnit 3.x <code>Test</code>;</li>
     * <li>implements the JUnit 3.x interface <code>junit.framework.Test</code>;</li>
     * <li>uses the JUnit 4 annotations (@Ignore or @RunWith on the type, or @Test for method(s));</li>
     * <li>implements the Assertion interface <code>com.zalnoren.tee.tfw.asrt.Test</code>.</li>
     * </ul>
     * The class must be visible for remote instantiation
     * <i>ClassLoader</i>. It means that the class cannot be an interface or be nested
     * inside a non static or not public enclosing class.
     *
     * @param type the type to test
     *
     */
    public static boolean isTEERootTestType(IType type) {
        // Visibility is checked before the framework checks. A JavaModelException from any check
        // means false.
        try {
            // Only classes which are visible from its enclosing class could
            // be added to the TEE.
            if (!isClassVisible(type)) {
                return false;
            }
            // The checks short-circuit in this order, and the first match ends the search.
            if (isJUnit3TestSuite(type) || isJUnit3TestCase(type) || isJUnit4TestCase(type) || isAssertionTestCase(type)) {
                return true;
            }
        } catch (JavaModelException e) {
            // Types that cannot be inspected are not considered tests.
        }
        return false;
    }

    /**
     * A root test must qualify as a runnable test type and also be the class named in its
     * project's TestCase-Class header.
     */
    public static boolean isTEERootTest(IType type) {
        if (!isTEERootTestType(type)) {
            return false;
        }
        return isRootTest(type);
    }

    /**
     * Determines if the specified <code>Class</code> is visible. Test classes
     * must be visible in its enclosing context.
     *
     * @param type the class to test.
     *
     * @return <code>true</code> if the class is visible and <code>false</code>
     *         otherwise.
     *
     * @exception JavaModelException if such an exception occurs while accessing
     *            model data.
     */
    public static boolean isClassVisible(final IType type) throws JavaModelException {
        // Interfaces are rejected. Walking outwards, each nested type must itself be static and
        // public for the walk to reach its enclosing type. The walk stops at the compilation unit
        // or class file, so the outermost type's own modifiers are not checked. A public static
        // Inner inside Outer passes and a non-static inner class fails. A local or anonymous type,
        // whose parent is a member rather than a type, gives false.
        int flags = type.getFlags();
        if (Flags.isInterface(flags)) {
            return false; // Interfaces cannot be run as tests.
        }
        IJavaElement parent = type.getParent();
        while ((!(parent instanceof ICompilationUnit)) && (!(parent instanceof IClassFile))) {
            if ((parent instanceof IType) && Flags.isStatic(flags) && Flags.isPublic(flags)) {
                flags = ((IType) parent).getFlags();
                parent = parent.getParent();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether a <code>Class</code> is test case which provides or
     * has associated method called <code>suite()</code>. It is applicable only to the classes
     * being tests compiled with JUnit 3, which are by extending or implementing some
     * JUnit 3 class(es)/interface(s) (e.g. <code>TestCase</code>, <code>Test</code>),
     * etc. <br>
     * In order to be JUnit 3 test suite the class has to obey to the following
     * requirements:
     * <ul>
     * <li>declare public static method <code>suite()</code> with no parameters;</li>
     * <li>the method should return a type with the simple name <code>Test</code>.</li>
     * </ul>
     *
     * @param type the type to test.
     *
     * @return <code>true</code> if the <code>type</code> is test suite,
     *         <code>false</code> if it is not a test suite.
     */
    public static boolean isJUnit3TestSuite(IType type) throws JavaModelException {
        // Only a suite() with no parameters is looked up. Overloads that take parameters are
        // ignored.
        IMethod method = type.getMethod(TEEConstants.JUNIT3_SUITE_METHOD, new String[0]);
        if (!method.exists()) {
            return false;
        }
        if (!Flags.isStatic(method.getFlags()) || !Flags.isPublic(method.getFlags())) {
            return false;
        }
        // The return type is compared by simple name only. "Qjunit.framework.Test;" and an
        // unresolved source signature "QTest;" both give "Test", as would any other class named
        // Test.
        String returnType = Signature.getSimpleName(Signature.toString(method.getReturnType()));
        if (!"Test".equals(returnType)) { //$NON-NLS-1$
            return false;
        }

        return true;
    }

    public static boolean isJUnit3TestCase(IType type) throws JavaModelException {
        // Matches when junit.framework.Test is anywhere among the type's supertype interfaces, for
        // example through TestCase.
        return findInterfaceInHierarchy(type, TEEConstants.JUNIT3_TEST_INTERFACE_CLASS);
    }

    public static boolean isJUnit4TestCase(IType type) throws JavaModelException {
        // getAnnotation only returns a handle, so exists() decides. The name is matched as given,
        // without a package.
        IAnnotation annotation = type.getAnnotation("Ignore"); //$NON-NLS-1$
        if (annotation.exists()) {
            // An @Ignore annotation on the type marks it as a JUnit 4 test.
            return true;
        }
        annotation = type.getAnnotation("RunWith"); //$NON-NLS-1$
        if (annotation.exists()) {
            // If there is an @RunWith annotation then this should be a JUnit 4 test.
            return true;
        }

        // @Test on any method of the type or of one of its superclasses counts, because
        // getAllClasses includes the type itself. A null monitor means no progress reporting.
        ITypeHierarchy typeHierarchy = type.newSupertypeHierarchy(null);
        IType[] superClasses = typeHierarchy.getAllClasses();
        for (IType superClass : superClasses) {
            IMethod[] methods = superClass.getMethods();
            for (IMethod method : methods) {
                annotation = method.getAnnotation("Test"); //$NON-NLS-1$
                if (annotation.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a testing framework is based on JUnit.
     *
     * @param toTest the testing framework name.
     * @return <code>true</code> if the <code>toTest</code> is "JUnit" or "Osgi R4.2 matcher"
     * or false.
     */
    public static boolean isJUnitBasedTFW(String toTest) {
        // These literals must equal TEEConstants.JUNIT_TFW_NAME and OSGI42_REF_TFW_NAME. The
        // comparison is exact and case-sensitive, and null gives false.
        if (!"JUnit".equals(toTest) && !"Osgi R4.2 matcher".equals(toTest)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified Java type is derived from <code>com.zalnoren.tee.tfw.asrt.Test</code>
     * interface.
     *
     * @param type the type to check.
     *
     * @return <code>true</code> if the <code>type</code> implements <code>com.zalnoren.tee.tfw.asrt.Test</code>
     * interface or extends a class implementing it, <code>false</code> otherwise.
     */
    public static boolean isAssertionTestCase(IType type) throws JavaModelException {
        return findInterfaceInHierarchy(type, TEEConstants.ASSERTION_TEST_INTERFACE_CLASS);
    }

    /**
     * Checks whether the given Java type implements the assertion
     * <code>com.zalnoren.tee.tfw.asrt.Fixture</code> interface.
     *
     * @param type the Java type to test.
     * @return <code>true</code> if the <code>type</code> is Assertion fixture and <code>false</code> otherwise.
     */
    public static boolean isAssertionFixture(IType type) throws JavaModelException {
        return findInterfaceInHierarchy(type, TEEConstants.ASSERTION_TEST_FIXTURE_INTERFACE);
    }

    /**
     * Checks whether the specified type is the root test class declared in the
     * <code>TestCase-Class</code> header of its project's manifest.
     *
     * @param type the type to be verified.
     *
     * @return <code>true</code> if the <code>type</code> is the TEE
     *         root test class and <code>false</code> otherwise.
     */
    public static boolean isRootTest(IType type) {
        // A type outside a Java project, or one whose project handle is null, is never a root
        // test.
        IJavaProject javaPr = type.getJavaProject();
        if (javaPr != null) {
            IProject project = javaPr.getProject();
            if (project == null) {
                return false;
            }
            // The dotted fully qualified name is compared, so a nested type reads
            // "pkg.Outer.Inner", not "pkg.Outer$Inner".
            return isRootTest(project, type.getFullyQualifiedName('.'));
        }
        return false;
    }

    public static boolean isRootTest(IProject project, String typeName) {
        try {
            Map<String, String> manifest = ProjectUtility.getPDEManifest(project);
            if (manifest == null || manifest.isEmpty()) {
                return false; // No way, there are no tests if there is no manifest.
            }

            String tcClassValue = manifest.get(TEEConstants.TEST_CASE_CLASS);
            ManifestElement[] tcClass = ManifestElement.parseHeader(TEEConstants.TEST_CASE_CLASS, tcClassValue);
            if (tcClass == null || tcClass.length != 1) {
                return false;
            }

            // Only the element value is compared. Attributes after ";" in the header are ignored.
            String value = tcClass[0].getValue();
            if (value == null) {
                return false;
            }

            return value.equals(typeName);
        } catch (Exception e) {
            // In case any of Eclipse API calls fails return that we don't have
            // valid class so we will not select it.
        }
        return false;
    }

    /**
     * Returns the single value of a header. It returns null when the map is null or empty, the
     * header is missing, or the header lists more than one element. For example, "TFW-Version:
     * 4.11" gives "4.11" and "a, b" gives null. A malformed header throws a BundleException.
     */
    public static String getHeader(final Map<String, String> manifest, final String name) throws BundleException {
        if ((manifest == null) || (manifest.isEmpty())) {
            return null;
        }
        String value = manifest.get(name);
        ManifestElement[] element = ManifestElement.parseHeader(name, value);
        if ((element == null) || (element.length != 1)) {
            return null;
        }
        return element[0].getValue();
    }

    /**
     * True if any of the given fully qualified names is among all interfaces of the type's
     * supertype hierarchy, whether direct or inherited through superclasses and superinterfaces.
     */
    private static boolean findInterfaceInHierarchy(final IType type, final String... toFind)
            throws JavaModelException {
        ITypeHierarchy typeHier = type.newSupertypeHierarchy(null);
        IType[] superInterfaces = typeHier.getAllInterfaces();
        for (int i = 0; i < superInterfaces.length; i++) {
            String classQName = superInterfaces[i].getFullyQualifiedName('.');
            for (int j = 0; j < toFind.length; j++) {
                if (toFind[j].equals(classQName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

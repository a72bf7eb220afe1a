package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.internal.core.WorkspaceModelManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

/**
 * Verifies the manifest of the TEE Test Projects.
 */
public final class TEEProjectManifestVerifier extends IncrementalProjectBuilder {
    /** The id of this project verifier. */
    public static final String BUILDER_ID = "com.zalnoren.tools.tee.ManifestVerifier";

    /** An empty project array. */
    private static final IProject[] EMPTY_PRJ_ARRAY = new IProject[0];

    /**
     * {@inheritDoc}
     */
    @Override
    protected IProject[] build(final int kind, final Map<String, String> args, final IProgressMonitor monitor) throws CoreException {
        // The build does nothing unless the plug-in bundle is active.
        if (Activator.getDefault().getBundle().getState() != Bundle.ACTIVE) {
            return EMPTY_PRJ_ARRAY;
        }

        if (monitor.isCanceled() || WorkspaceModelManager.isBinaryProject(this.getProject())) {
            return EMPTY_PRJ_ARRAY;
        }

        IResourceDelta delta = null;

        // A full build ignores any delta and always validates the manifest directly.
        if (kind != FULL_BUILD) {
            delta = this.getDelta(this.getProject());
        }

        // A null delta, e.g. with no earlier build state, falls through to full validation.
        if (delta != null && kind != FULL_BUILD) {
            delta.accept(new DeltaVisitor(monitor));
        } else { //no deltas or full build
            final IProject project = this.getProject();
            final IFile file = ProjectUtility.getPDEManifestFile(project);

            if (file.exists()) {
                validateManifest(file, monitor);
            }
        }

        // No other projects are needed, so no deltas for them are requested on the next build.
        return EMPTY_PRJ_ARRAY;
    }

    @Override
    protected void clean(final IProgressMonitor monitor) throws CoreException {
        final IFile file = ProjectUtility.getPDEManifestFile(this.getProject());

        if (file.exists()) {
            // Only the markers are removed; the manifest itself is left untouched.
            ProjectUtility.cleanMarkers(file, monitor);
        }
    }

    /**
     * Validates the manifest in search for common problems. Performs the
     * following checks:
     * <ul>
     * <li>structural integrity of the file (does it contain all required headers);
     * <li>does the test case class extend the appropriate type based on the
     * framework used;
     * </ul>
     *
     * @param file
     *            is the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     */
    private static void validateManifest(final IFile file, final IProgressMonitor monitor) {
        // Seven units: one for clearing markers and one for each header validator.
        final SubMonitor sub = SubMonitor.convert(monitor, 7);

        try {
            // Old markers are removed before any new ones are added; if that fails, validation
            // stops so stale and fresh markers do not pile up.
            ProjectUtility.cleanMarkers(file, sub.newChild(1));
        } catch (final CoreException e) {
            Activator.log(e.getStatus());
            return;
        }

        InputStream input = null;
        final IProject project = file.getProject();

        try {
            input = file.getContents();

            // A structural parse error throws here and skips every header check; it is only
            // logged, so the file gets no markers at all.
            final Map<String, HeaderData> manifestData = parseBundleManifest(input);
            validateTestCaseName(file, sub.newChild(1), manifestData);
            validateTestCaseVersion(file, sub.newChild(1), manifestData);
            validateTestFrameworkName(file, sub.newChild(1), manifestData);
            validateTestFrameworkVersion(file, sub.newChild(1), manifestData);
            // Runs after the TFW-Name check but reparses TFW-Name itself, so it does not depend on
            // the parsed value being set first.
            validateTestCaseClass(file, sub.newChild(1), project, manifestData);
            validateTestTargetVersion(file, sub.newChild(1), manifestData);
        } catch (final Exception e) {
            Activator.error(e.getMessage(), e);
        } finally {
            FileUtils.close(input);
        }
    }

    /**
     * Validates the TFW-Name header.
     *
     * @param manifest
     *            is the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestFrameworkName(final IFile manifest, final IProgressMonitor monitor, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "TFW-Name"));

        try {
            final HeaderData tfwNameData = validateSimpleHeader(manifest, "TFW-Name", false, manifestData, TEEMarkerFactory.P_MISSING_TFW, TEEMarkerFactory.P_INVALID_TFW);

            if (tfwNameData == null) {
                return;
            }

            final String tfwName = tfwNameData.getParsedValue();

            // JUnit-based frameworks and "Assertion" are the only known names; anything else gets
            // a warning, not an error.
            if (!ProjectUtility.isJUnitBasedTFW(tfwName) && !"Assertion".equals(tfwName)) {
                final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_UnknownTestingFramework, tfwName);
                addMarker(manifest, msg, tfwNameData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_UNKNOWN_TFW);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Validates the test case name.
     *
     * @param manifest
     *            is the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestCaseName(final IFile manifest, final IProgressMonitor monitor, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "TestCase-Name"));

        validateSimpleHeader(manifest, "TestCase-Name", false, manifestData, TEEMarkerFactory.P_MISSING_TCNAME, TEEMarkerFactory.P_INVALID_TCNAME);
        monitor.done();
    }

    /**
     * Validates the TFW version header.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestFrameworkVersion(final IFile manifest, final IProgressMonitor monitor, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "TFW-Version"));
        validateVersionHeader(manifest, "TFW-Version", false, manifestData, TEEMarkerFactory.P_MISSING_TFWVER, TEEMarkerFactory.P_INVALID_TFWVER);
        monitor.done();
    }

    /**
     * Validates the test case version.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestCaseVersion(final IFile manifest, final IProgressMonitor monitor, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "TestCase-Version"));
        validateVersionHeader(manifest, "TestCase-Version", false, manifestData, TEEMarkerFactory.P_MISSING_TCVER, TEEMarkerFactory.P_INVALID_TCVER);
        monitor.done();
    }

    /**
     * Validates the test target version.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestTargetVersion(final IFile manifest, final IProgressMonitor monitor, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "Target-Version"));
        validateVersionHeader(manifest, "Target-Version", true, manifestData, 1, TEEMarkerFactory.P_INVALID_TARGETVER);
        monitor.done();
    }

    /**
     * Validates the test case class.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param monitor
     *            is used to show the progress of the current operation.
     * @param project
     *            contains the test case class.
     * @param manifestData
     *            is a map from the headers' names to their values.
     */
    private static void validateTestCaseClass(final IFile manifest, final IProgressMonitor monitor, final IProject project, final Map<String, HeaderData> manifestData) {
        monitor.setTaskName(NLS.bind(NLSMessages.TEEProjectManifestChecker_ValidatingHeader, "TestCase-Class"));

        try {
            final HeaderData tcClassData = validateSimpleHeader(manifest, "TestCase-Class", false, manifestData, TEEMarkerFactory.P_MISSING_TCCLASS, TEEMarkerFactory.P_INVALID_TCCLASS);

            if (tcClassData == null) {
                return;
            }

            final String tcClass = tcClassData.getParsedValue();

            final IJavaProject javaProject = JavaCore.create(project);

            if (javaProject == null) {
                return;
            }

            IType rootTestType;

            try {
                rootTestType = javaProject.findType(tcClass);

                // A null type means the class is not on the project's class path; the later checks
                // need a resolved type, so they are skipped.
                if (rootTestType == null) {
                    final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_ClassNotFoundInProjectCp, tcClass);
                    addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_IN_CLASSPATH);
                    return;
                }

                if (!ProjectUtility.isClassVisible(rootTestType)) {
                    final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_ClassNotFound, tcClass);
                    addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_PUBLIC);
                    return;
                }

                final HeaderData tFwNameData = manifestData.get("TFW-Name");

                // Without TFW-Name, the class must be a TEE root test type instead of a
                // framework-specific one.
                if (tFwNameData == null) {
                    if (!ProjectUtility.isTEERootTestType(rootTestType)) {
                        final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_UnsupportedTestClass, tcClass);
                        addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED);

                    }
                    return;
                }

                String tfwName = tFwNameData.getHeaderValue();

                ManifestElement[] tfwNameE = null;

                try {
                    // TFW-Name is parsed again from the raw value; several elements or a parse
                    // failure return quietly, since the TFW-Name check already marks those cases.
                    tfwNameE = ManifestElement.parseHeader("TFW-Name", tfwName);
                } catch (final BundleException be) {
                    // an unparsable header is treated like a missing value below
                }

                if (tfwNameE == null || tfwNameE.length != 1) {
                    return;
                }

                tfwName = tfwNameE[0].getValue();

                if (ProjectUtility.isJUnitBasedTFW(tfwName)) {
                    // Null when TFW-Version is absent or unparsable, which selects the JUnit 3
                    // rules below.
                    final Version tfwVer = getTFWVersion(manifestData);

                    final boolean isJUnit3Test = ProjectUtility.isJUnit3TestCase(rootTestType) || ProjectUtility.isJUnit3TestSuite(rootTestType);

                    // A version of 4.0.0 or higher accepts JUnit 3 or JUnit 4 classes; "4.8"
                    // parses to 4.8.0 and takes this branch, "3.8.1" does not.
                    if (tfwVer != null && tfwVer.compareTo(new Version(4, 0, 0)) >= 0) {
                        if (!isJUnit3Test && !ProjectUtility.isJUnit4TestCase(rootTestType)) {
                            final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_TestClassNotValidJUnit4, tcClass);
                            addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_JUNIT4);
                        }
                    } else {
                        if (!isJUnit3Test) {
                            final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_TestClassNotValidJUnit3, tcClass);
                            addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_JUNIT3);
                        }
                    }
                } else if ("Assertion".equals(tfwName)) {
                    if (!ProjectUtility.isAssertionTestCase(rootTestType)) {
                        final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_TestClassNotValidAssertion, tcClass, "com.zalnoren.tee.tfw.asrt.Test");
                        addMarker(manifest, msg, tcClassData.getLineNumber(), IMarker.SEVERITY_WARNING, TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_ASSERTION);

                    }
                }
            } catch (final JavaModelException e) {
                Activator.error(e.getMessage(), e);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Validates a header containing version metadata. Post validation parses and
     * stores the header value.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param versionHeaderName
     *            is the name of the header to check.
     * @param optional
     *            is specifying if the header is optional.
     * @param manifestData
     *            is a map from the headers' names to their values.
     * @param missingHeaderFixId
     *            defines the error condition if the header IS missing.
     * @param invalidHeaderFixId
     *            defines the error condition if the header IS invalid.
     *
     * @return the parsed version, or null if the header is missing or invalid.
     */
    private static Version validateVersionHeader(final IFile manifest, final String versionHeaderName, final boolean optional, final Map<String, HeaderData> manifestData,
    		final int missingHeaderFixId, final int invalidHeaderFixId) {
        final HeaderData verValue = validateSimpleHeader(manifest, versionHeaderName, optional, manifestData, missingHeaderFixId, invalidHeaderFixId);

        if (verValue != null) {
            try {
                // An invalid version is marked with the invalid-header fix id and null is
                // returned, the same as for a missing header.
                return Version.parseVersion(verValue.getParsedValue());
            } catch (final IllegalArgumentException e) {
                final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_InvalidValueForHeader, new Object[]{verValue.getHeaderValue(),
                        versionHeaderName, e.getMessage()});
                addMarker(manifest, msg, verValue.getLineNumber(), IMarker.SEVERITY_WARNING, invalidHeaderFixId);
            }
        }

        return null;
    }

    /**
     * Validates a header for general errors. Stores the header value.
     *
     * @param manifest
     *            is the file corresponding to the manifest to validate.
     * @param headerName
     *            is the name of the header to check.
     * @param optional
     *            is specifying if the header is optional.
     * @param manifestData
     *            is a map from the headers' names to their values.
     * @param missingHeaderFixId
     *            defines the error condition if the header IS missing.
     * @param invalidHeaderFixId
     *            defines the error condition if the header IS invalid.
     *
     * @return a HeaderData instance, if no errors are detected.
     */
    private static HeaderData validateSimpleHeader(final IFile manifest, final String headerName, final boolean optional, final Map<String, HeaderData> manifestData, final int missingHeaderFixId,
            final int invalidHeaderFixId) {
        final HeaderData headerData = manifestData.get(headerName);

        if (headerData == null) {
            // Optional only suppresses the marker for an absent header; a present but unparsable
            // optional header is still reported below.
            if (!optional) {
                final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_MissingRequiredHeader, headerName);
                addMarker(manifest, msg, 1, IMarker.SEVERITY_WARNING, missingHeaderFixId);
            }

            return null;
        }

        final String headerVal = headerData.getHeaderValue();

        ManifestElement[] headerValE = null;

        try {
            headerValE = ManifestElement.parseHeader(headerName, headerVal);
        } catch (final BundleException be) {
            // an unparsable header is reported as missing below
        }

        // A value the parser rejects is reported as a missing header, at the header's own line
        // rather than line 1.
        if (headerValE == null) {
            final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_MissingRequiredHeader, headerName);
            addMarker(manifest, msg, headerData.getLineNumber(), IMarker.SEVERITY_WARNING, missingHeaderFixId);
            return null;
        } else if (headerValE.length != 1) {
            final String msg = NLS.bind(NLSMessages.TEEProjectManifestChecker_InvalidHeader, headerName, headerVal);
            addMarker(manifest, msg, headerData.getLineNumber(), IMarker.SEVERITY_WARNING, invalidHeaderFixId);
            return null;
        }

        // Keeps only the element value without attributes, e.g. "org.foo.Test;x=1" stores
        // "org.foo.Test".
        headerData.setParsedValue(headerValE[0].getValue());

        return headerData;
    }

    /**
     * Parses the OSGi manifest and returns a map containing all the headers and
     * the corresponding values. If an error occurs an adequate exception
     * describing the problem is thrown.
     *
     * @param manifest
     *            contains the manifest.
     *
     * @return a Map containing the headers as keys and the corresponding header
     *         values string values.
     *
     * @throws IOException
     *             if an I/O error occurs.
     * @throws BundleException
     *             if a parsing error occurs.
     */
    private static Map<String, HeaderData> parseBundleManifest(final InputStream manifest) throws IOException, BundleException {
        final Map<String, HeaderData> headers = new HashMap<String, HeaderData>();

        LineNumberReader reader = null;

        try {
            // The stream is read as UTF-8; if that charset is unavailable, the platform default is
            // used.
            reader = new LineNumberReader(new InputStreamReader(manifest, "UTF8")); //$NON-NLS-1$
        } catch (final UnsupportedEncodingException e) {
            reader = new LineNumberReader(new InputStreamReader(manifest));
        }

        try {
            int headerLN = -1;
            String header = null;
            final StringBuilder value = new StringBuilder(256);

            // True until the first header line is seen; a leading space before then has no header
            // to continue, so it is rejected.
            boolean firstLine = true;

            for (;;) {
                final String line = reader.readLine();

                // Parsing stops at the first empty line or end of stream, so only the main section
                // is read; later sections never reach the map.
                if ((line == null) || (line.length() == 0)) {
                    break;
                }

                if (line.charAt(0) == ' ') {
                    /*
                     * 1.0 spec states this is not a new header, but more value for
                     * the current header. The extra space following the line break
                     * is not part of the value.
                     */
                    if (firstLine) {
                        // The exception carries the offending line in its message.
                        throw new BundleException(NLS.bind(NLSMessages.TEEProjectManifestChecker_InvalidSpace, line), BundleException.MANIFEST_ERROR);
                    } else {
                        // A continuation line is joined with no separator once its leading space
                        // is dropped, e.g. "TestCase-Class: com.ex" followed by " ample.Test"
                        // gives "com.example.Test".
                        value.append(line.substring(1));
                    }
                } else {
                    if (!firstLine) {
                        /*
                         * commit the previous header
                         */
                        headers.put(header, new HeaderData(value.toString().trim(), headerLN));
                        // The buffer is reused for the next header's value.
                        value.setLength(0);
                    }

                    /*
                     * start a new header
                     */
                    final int colon = line.indexOf(':');

                    if (colon == -1) {
                        // A non-continuation line without a colon cannot start a header and aborts
                        // the whole parse.
                        throw new BundleException(NLS.bind(NLSMessages.TEEProjectManifestChecker_InvalidColon, line), BundleException.MANIFEST_ERROR);
                    }

                    header = line.substring(0, colon).trim();
                    // Called after readLine, so this is the 1-based number of the header's first
                    // line, not of any continuation line.
                    headerLN = reader.getLineNumber();
                    value.append(line.substring(colon + 1));

                    /*
                     * done processing the first header
                     */
                    firstLine = false;
                }
            }

            /*
             * commit the last item
             */
            if (!firstLine) {
                headers.put(header, new HeaderData(value.toString().trim(), headerLN));
            }

            return headers;
        } finally {
            try {
                // Closing the reader also closes the caller's stream; a failure on close is
                // ignored so it cannot hide the result or an earlier exception.
                reader.close();
            } catch (final IOException e) {
            }
        }
    }

    /**
     * Adds a new marker to the problems view.
     *
     * @param file
     *            is the resource against which the marker should be placed.
     * @param message
     *            is a text describing the problem.
     * @param lineNumber
     *            is the line number of the resource to be marked.
     * @param severity
     *            is the severity of the problem.
     * @param fixId
     *            is the fix id of the quick fix to be provided to this problem.
     */
    private static void addMarker(final IFile file, final String message, final int lineNumber, final int severity, final int fixId) {
        try {
            final IMarker marker = file.createMarker("com.zalnoren.tools.tee.problem");
            marker.setAttribute(IMarker.MESSAGE, message);
            marker.setAttribute(IMarker.SEVERITY, severity);
            // Line numbers are 1-based; -1 is mapped to the first line so the marker still has a
            // position.
            marker.setAttribute(IMarker.LINE_NUMBER, (lineNumber == -1) ? 1 : lineNumber);
            // The fix id is stored under "id" for the quick fix that matches this problem.
            marker.setAttribute("id", fixId);

        } catch (final CoreException e) {
            Activator.error(e.getMessage(), e);
        }
    }

    /**
     * Get the version of the TFW this TC is targeting.
     *
     * @param manifestData
     *            is a map from the headers' names to their values.
     *
     * @return a Version object.
     */
    private static Version getTFWVersion(final Map<String, HeaderData> manifestData) {
        final HeaderData tfwVerData = manifestData.get("TFW-Version");
        if (tfwVerData != null) {
            try {
                // Uses the raw header text, not the parsed element value, so a value with
                // attributes such as "4.0;x=1" fails here and yields null.
                return new Version(tfwVerData.getHeaderValue());
            } catch (final Exception e) {
                // ignore the error
            }
        }

        return null;
    }

    /**
     * Visits a resource delta and validates the manifest once, when the manifest
     * or a Java source file of a PDE project has changed.
     */
    private static final class DeltaVisitor implements IResourceDeltaVisitor {
        private final IProgressMonitor monitor;

        private boolean manifestValidated;

        public DeltaVisitor(final IProgressMonitor monitor) {
            this.monitor = monitor;
        }

        public boolean visit(final IResourceDelta delta) {
            // At most one validation per delta: once done, every further node is pruned, as one
            // validation covers the whole project.
            if (this.manifestValidated) {
                return false;
            }

            final IResource resource = delta.getResource();

            if (resource instanceof IProject) {
                // Only PDE projects are descended into; other projects are skipped with all their
                // children.
                return ProjectUtility.isPDEProject((IProject) resource);
            } else if (resource instanceof IFile) {
                final IFile candidate = (IFile) resource;
                final IProject project = candidate.getProject();

                if (candidate.equals(ProjectUtility.getPDEManifestFile(project))) {
                    // A removed manifest still sets the flag, so the rest of the delta is pruned
                    // without validating anything.
                    this.manifestValidated = true;
                    if (delta.getKind() != IResourceDelta.REMOVED) {
                        TEEProjectManifestVerifier.validateManifest(candidate, this.monitor);
                        return true;
                    }
                } else if (JavaCore.isJavaLikeFileName(candidate.getName())) {
                    final ICompilationUnit unit = JavaCore.createCompilationUnitFrom(candidate);

                    if (unit != null) {
                        this.manifestValidated = true;
                        TEEProjectManifestVerifier.validateManifest(ProjectUtility.getPDEManifestFile(project), this.monitor);
                    }
                }
            }

            return !this.manifestValidated;
        }
    }

    /**
     * Stores manifest header data.
     */
    private static final class HeaderData {
        /**
         * The raw header text with continuations joined and surrounding whitespace trimmed.
         */
        private final String headerValue;

        /**
         * Null until validateSimpleHeader accepts the header; callers reading it must have gone
         * through that check.
         */
        private String parsedValue;

        /**
         * 1-based line of the header's first line in the manifest.
         */
        private final int lineNumber;

        public String getHeaderValue() {
            return this.headerValue;
        }

        public int getLineNumber() {
            return this.lineNumber;
        }

        public String getParsedValue() {
            return this.parsedValue;
        }

        public void setParsedValue(final String parsedValue) {
            this.parsedValue = parsedValue;
        }

        public HeaderData(final String aHeaderValue, final int aLineNumber) {
            super();

            this.headerValue = aHeaderValue;
            this.lineNumber = aLineNumber;
        }
    }
}

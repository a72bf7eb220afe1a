package com.zalnoren.tools.tee.internal;

import com.zalnoren.tools.tee.ITestProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * The <code>TestsRegistry</code> class is responsible for maintenance of all
 * the {@link ITestProvider}s.
 */
public final class TestsRegistry {
    /**
     * The ID of the extension point for test providers.
     */
    private static final String TEST_PROVIDERS_EXT_POINT = "com.zalnoren.tools.tee.testProviders"; //$NON-NLS-1$

    /**
     * The registered in the TEE test providers.
     */
    private Map<String, ITestProvider> testProviders;
    // The singleton instance of this class.
    static TestsRegistry registry;

    /**
     * @return the instance of the Test registry.
     */
    public static synchronized TestsRegistry getInstance() {
        // Created lazily. Synchronizing on the class makes concurrent first calls share one
        // instance.
        if (registry == null) {
            registry = new TestsRegistry();
        }
        return registry;
    }

    /**
     * Creates a new instance of the <code>TestsRegistry</code> class. Nobody
     * outside this class can instantiate it.
     */
    private TestsRegistry() {
    }

    /**
     * Retrieves all test providers registered in the configuration.
     *
     * @return all test providers, creating and initializing
     *         them if necessary.
     */
    public synchronized Map<String, ITestProvider> getTestProviders() {
        // Providers are read from the extension registry on the first call only and then cached,
        // so extensions added later are not picked up. The cached map itself is returned, so
        // changes a caller makes are seen by every later caller.
        if (this.testProviders == null) {
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            IExtensionPoint extensionPoint = registry.getExtensionPoint(TEST_PROVIDERS_EXT_POINT);
            this.testProviders = obtainProviders(extensionPoint
                    .getConfigurationElements());
        }

        return this.testProviders;
    }

    /**
     * Retrieves all projects registered as testcases within the currently
     * registered test providers. The projects retrieved from the providers are
     * aggregated into single list view.
     *
     * @return The projects registered as testcases by the registered test
     *         providers.
     */
    public synchronized List<IProject> getAllTestcaseProjects() {
        List<IProject> result = new ArrayList<IProject>();
        Map<String, ITestProvider> providers = getTestProviders();
        for (ITestProvider provider : providers.values()) {
            List<IProject> currProjects = provider.getAllTestcaseProjects();
            for (IProject p : currProjects) {
                // A project reported by several providers is listed once, in the order it was
                // first seen.
                if (!result.contains(p)) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    /**
     * Obtain providers and creates them from <i>aElements</i> - The
     * <i>org.eclipse.core.runtime.IConfigurationElement</i>-s.
     *
     * @param aElements The configuration elements declared for the extension
     *            point.
     * @return The providers map created for the given elements, keyed by provider name.
     */
    private static Map<String, ITestProvider> obtainProviders(IConfigurationElement[] aElements) {
        Map<String, ITestProvider> providers = new HashMap<String, ITestProvider>();
        for (IConfigurationElement element : aElements) {
            String name;
            String className;
            // Elements other than testProvider are logged as a warning and skipped.
            if (!element.getName().equals("testProvider")) { //$NON-NLS-1$
                Activator.warning(NLS.bind("Unrecognized element in extension point: {0}", element.getName()), null); //$NON-NLS-1$
                continue;
            }
            try {
                className = element.getAttribute("class"); //$NON-NLS-1$
                if (className == null) {
                    throw Activator.newCoreException(
                            "Test provider must specify 'class' attribute!", null); //$NON-NLS-1$
                }
                name = element.getAttribute("name"); //$NON-NLS-1$
                if (name == null) {
                    throw Activator
                            .newCoreException(
                                    "Test provider must specify 'name' attribute!", null); //$NON-NLS-1$
                }
                ITestProvider provider;
                try {
                    // Any Throwable from creating the provider is wrapped. A provider that fails
                    // is logged and skipped while the rest still load.
                    provider = (ITestProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
                } catch (Throwable t) {
                    throw Activator.newCoreException("Failed to initialize Test provider element!", t); //$NON-NLS-1$
                }
                // Keyed by the name attribute. A later provider with the same name replaces an
                // earlier one.
                providers.put(name, provider);
            } catch (CoreException e) {
                Activator.error("Exception while initializing test providers", e); //$NON-NLS-1$
            }
        }
        return providers;
    }


}

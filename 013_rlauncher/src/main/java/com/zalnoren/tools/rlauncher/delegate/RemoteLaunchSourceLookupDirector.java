/*
 * Maintains a source lookup director whose container list grows and shrinks as launch
 * configurations register with it. updateSourceContainers reads a configuration's stored source
 * locator memento and, when asked, the source containers of its selected bundles. It appends any
 * containers not already present and records which ones that configuration contributed.
 * removeSourceContainers drops them again once the configuration's registration count falls to
 * zero. Two hashtables keyed by configuration hold this shared state: one holds the counts and the
 * other the contributed containers. When a PDE source lookup director can be created, decisions on
 * container types are deferred to it.
 */
package com.zalnoren.tools.rlauncher.delegate;

import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.configuration.Compatibility;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaSourceLookupParticipant;

/*
 * The director class that finds a source file when stepping over an
 * instruction
 *
 */
public class RemoteLaunchSourceLookupDirector extends AbstractSourceLookupDirector implements RRTabConstants {
    /**
     * PDE source lookup director
     */
    private ISourceLookupDirector pdeSourceLookupDirector;

    /**
     * A map which contains current launch configurations that are added for
     * source lookup. The key is the config and the value is List of source
     * containers, added during source lookup. The value is used for removing
     * source containers when the related config is removed.
     */
    private final Map addedSourceContainers = new Hashtable();

    /**
     * A map which contains counters for added launch configurations. The key
     * is the config and the value is an Integer object representing the config
     * counter, if there is more than one source lookup participants which
     * references the config. Every time the config is added or is removed the
     * value is incremented or decremented.
     */
    private final Map launchConfigurationsCount = new Hashtable();

    /**
     * Creates a source lookup director for remote launch.
     */
    public RemoteLaunchSourceLookupDirector() {
        // Registers this director as a launch configuration listener and tries to obtain the PDE
        // director; if that fails, pdeSourceLookupDirector stays null.
        init();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector#initializeParticipants
     * ()
     */
    public void initializeParticipants() {
        // A single Java participant is added; initializeDefaults calls this again after dispose.
        addParticipants(new ISourceLookupParticipant[]{new JavaSourceLookupParticipant()

        });
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector#dispose()
     */
    public synchronized void dispose() {
        // Undoes the listener registration made in init before the superclass releases its own
        // state.
        DebugPlugin.getDefault().getLaunchManager().removeLaunchConfigurationListener(this);
        super.dispose();
    }

    /*
    * (non-Javadoc)
    *
    * @see
    org.eclipse.debug.core.sourcelookup.ISourceLookupDirector#setSourceContainers
    (org.eclipse.debug.core.sourcelookup.ISourceContainer[])
    */
    /**
     * The setSourceContainers() calls getMemento(). This method uses
     * getSourceContainers() method to obtain source containers from which the
     * memento will be initialized.
     */
    public void setSourceContainers(ISourceContainer[] containers) {
        // The superclass must store the containers first so that getMemento below serializes the
        // new list.
        super.setSourceContainers(containers);
        try {
            String memento = getMemento();
            // Iterates over a snapshot of the registered configurations while their map values are
            // replaced inside the loop.
            for (Iterator it = new ArrayList(addedSourceContainers.keySet()).iterator(); it.hasNext(); ) {
                ILaunchConfiguration config = (ILaunchConfiguration) it.next();
                // Writes the new memento into each registered configuration and saves it.
                saveLaunchConfiguration(config, memento);
                // The contributed list is emptied because those containers are now part of the
                // persisted memento, so a later removeSourceContainers restores nothing for this
                // configuration.
                addedSourceContainers.put(config, new ArrayList());
            }
        } catch (CoreException ce) {
            // The containers set at the start of the method remain in place; only the memento
            // write is lost.
            RLauncherPlugin.error("Failed to set source containers", ce);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector#initializeDefaults
     * (org.eclipse.debug.core.ILaunchConfiguration)
     */
    public void initializeDefaults(ILaunchConfiguration configuration) throws CoreException {
        // Clears previous state, including the listener registration, before the defaults are
        // applied.
        dispose();
        setLaunchConfiguration(configuration);
        // Calls the superclass directly so that no memento is written into the registered
        // configurations.
        super.setSourceContainers(new ISourceContainer[]{new DefaultSourceContainer()

        });
        initializeParticipants();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector#supportsSourceContainerType
     * (org.eclipse.debug.core.sourcelookup.ISourceContainerType)
     */
    public boolean supportsSourceContainerType(ISourceContainerType type) {
        // When the PDE director exists, it alone decides which container types are allowed.
        if (pdeSourceLookupDirector != null) {
            return pdeSourceLookupDirector.supportsSourceContainerType(type);
        }
        return super.supportsSourceContainerType(type);
    }

    public void launchConfigurationAdded(ILaunchConfiguration configuration) {
    }

    public void launchConfigurationChanged(ILaunchConfiguration configuration) {
        // Ignores configurations that were never registered through updateSourceContainers.
        if (!addedSourceContainers.containsKey(configuration)) {
            return;
        }
        // Removal followed by re-adding leaves the registration count unchanged. For example, a
        // count of 2 drops to 1 (nothing is removed) and then rises back to 2, so only new,
        // non-duplicate containers get added. With a count of 1, the old contributions are removed
        // first.
        removeSourceContainers(configuration);
        updateSourceContainers(configuration, false);
    }

    public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
    }

    /**
     * Update the source containers when configuration change has been
     * performed.
     *
     * @param configuration The switched configuration
     * @param searchWorkspace searchWorkspace
     */
    public void updateSourceContainers(ILaunchConfiguration configuration, boolean searchWorkspace) {
        // The count is incremented before anything is read, so it rises even if reading the
        // memento fails below.
        registerConfiguration(configuration);
        List nContainers = new ArrayList();
        try {
            // A null default means a configuration without a stored memento contributes no memento
            // containers.
            String memento = configuration.getAttribute(
                    ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
            if (memento != null) {
                // A temporary JavaSourceLookupDirector is used only to parse the memento into
                // container objects.
                ISourceLookupDirector newLocator = new JavaSourceLookupDirector();
                newLocator.initializeFromMemento(memento);
                nContainers.addAll(Arrays.asList(newLocator.getSourceContainers()));
            }

            // Bundle containers are added only on request; change events pass false here.
            if (searchWorkspace) {
                BundlesProvider bProvider = BundlesProvider.getInstance();
                List selectedBundles = getBundles(configuration);
                for (Iterator it = selectedBundles.iterator(); it.hasNext(); ) {
                    String bundleKey = (String) it.next();
                    IBundle bundle = bProvider.getBundle(bundleKey);
                    // Bundle keys that the provider cannot resolve are skipped.
                    if (bundle != null) {
                        nContainers.addAll(Arrays.asList(bundle.getSourceContainers()));
                    }
                }
            }
        } catch (CoreException e) {
            RLauncherPlugin.error("Failed to obtain source containers from configuration: " //$NON-NLS-1$
                    + configuration.getName(), e);
            // On failure nothing is added, although the registration above has already happened.
            return;
        }
        addSourceContainers(configuration, nContainers);
    }

    public void addSourceContainers(ILaunchConfiguration configuration,
                                    List<ISourceContainer> nContainers) {
        ISourceContainer[] newContainers = (ISourceContainer[]) nContainers
                .toArray(new ISourceContainer[nContainers.size()]);
        // An empty list leaves the current containers and the contribution map untouched.
        if (newContainers.length > 0) {
            ISourceContainer[] oldContainers = getSourceContainers();
            List addedContainers = new ArrayList();
            ISourceContainer[] allContainers = getCombinedContainers(
                    oldContainers, newContainers, addedContainers);
            // Uses the superclass setter so that adding containers does not rewrite the mementos
            // of registered configurations.
            super.setSourceContainers(allContainers);
            mapAddedSourceContainers(configuration, addedContainers);
        }
    }

    public void removeSourceContainers(ILaunchConfiguration configuration) {
        // Returns a list only when this was the last registration; otherwise nothing is removed.
        List addedList = unregisterConfiguration(configuration);
        if (addedList != null && addedList.size() > 0) {
            ISourceContainer[] current = getSourceContainers();
            ISourceContainer[] added = (ISourceContainer[]) addedList
                    .toArray(new ISourceContainer[addedList.size()]);
            // Matching here uses List.contains, so removal relies on equals rather than on
            // areEqual.
            ISourceContainer[] toRestore = getRemainingContainers(current,
                    added);
            super.setSourceContainers(toRestore);
        }
    }

    protected List<String> getBundles(ILaunchConfiguration configuration)
            throws CoreException {
        List result = new ArrayList();
        // The attribute holds the selected bundles; when it is missing, an empty list is returned.
        List selectedBundles = configuration.getAttribute("mtoolkit.rlauncher.selectedBundles",
                (List) null);
        if (selectedBundles != null) {
            // The stored entries are converted to bundle keys before being used as provider
            // lookups.
            selectedBundles = Compatibility.getBundleKeys(selectedBundles);
            result.addAll(selectedBundles);
        }
        return result;
    }

    /**
     * Returns the containers that must be added in the source lookup mapping
     * of the launch configuration.
     *
     * @param oldContainers       The current source containers
     * @param newContainers       The containers from source locator memento
     * @param addedContainers     The result added containers
     * @return Combined containers which will be added in system
     */
    private static ISourceContainer[] getCombinedContainers(
            ISourceContainer[] oldContainers, ISourceContainer[] newContainers,
            List addedContainers) {
        // Existing containers keep their order, and new ones are appended after them in the given
        // order.
        List result = new ArrayList();
        result.addAll(Arrays.asList(oldContainers));
        for (int i = 0; i < newContainers.length; i++) {
            // The check also runs against new containers appended earlier in this loop, so
            // duplicates inside newContainers are dropped too. Only the containers actually
            // appended are reported in addedContainers.
            if (!containsDuplicated(result, newContainers[i])) {
                result.add(newContainers[i]);
                addedContainers.add(newContainers[i]);
            }
        }
        return (ISourceContainer[]) result.toArray(new ISourceContainer[result.size()]);
    }

    private static ISourceContainer[] getRemainingContainers(ISourceContainer[] all, ISourceContainer[] toRemove) {
        List result = new ArrayList();
        List toRemoveList = Arrays.asList(toRemove);
        for (int i = 0; i < all.length; i++) {
            if (!toRemoveList.contains(all[i])) {
                result.add(all[i]);
            }
        }
        return (ISourceContainer[]) result.toArray(new ISourceContainer[result.size()]);
    }

    private static boolean containsDuplicated(List sourceContainers,
                                              ISourceContainer sourceContainer) {
        for (Iterator it = sourceContainers.iterator(); it.hasNext(); ) {
            // The candidate container is passed first, so its class determines whether equals is
            // consulted.
            if (areEqual(sourceContainer, (ISourceContainer) it.next())) {
                return true;
            }
        }
        return false;
    }

    private void mapAddedSourceContainers(ILaunchConfiguration configuration,
                                          List addedContainers) {
        // Nothing is recorded when no container was actually appended.
        if (addedContainers.size() == 0) {
            return;
        }
        List containers = (List) addedSourceContainers.get(configuration);
        if (containers == null) {
            containers = new ArrayList();
            addedSourceContainers.put(configuration, containers);
        }
        for (Iterator it = addedContainers.iterator(); it.hasNext(); ) {
            ISourceContainer c = (ISourceContainer) it.next();

            // Prevents the same container from being recorded twice for one configuration.
            if (!containers.contains(c)) {
                containers.add(c);
            }
        }
    }

    private void registerConfiguration(ILaunchConfiguration configuration) {
        Integer value = (Integer) launchConfigurationsCount.get(configuration);
        int count = (value != null) ? value.intValue() : 0;
        // The first registration, where the count is 0, starts a fresh empty contribution list and
        // replaces any leftover list.
        if (count == 0) {
            addedSourceContainers.put(configuration, new ArrayList());
        }
        count++;
        // Example: two calls to updateSourceContainers for the same configuration leave a count of
        // 2, so two removals are needed before its containers are dropped.
        launchConfigurationsCount.put(configuration, new Integer(count));
    }

    private List unregisterConfiguration(ILaunchConfiguration configuration) {
        Integer value = (Integer) launchConfigurationsCount.get(configuration);
        // A configuration with no count is treated as 0, drops to -1, and falls through to
        // removal, returning whatever list is stored for it, possibly null.
        int count = (value != null) ? value.intValue() : 0;
        count--;
        if (count > 0) {
            launchConfigurationsCount.put(configuration, new Integer(count));
            return null;
        }
        launchConfigurationsCount.remove(configuration);
        return (List) addedSourceContainers.remove(configuration);
    }

    private static void saveLaunchConfiguration(ILaunchConfiguration config,
                                                String sourceLocatorMemento) throws CoreException {
        // A configuration that is already a working copy is edited directly; otherwise a working
        // copy is obtained from it.
        ILaunchConfigurationWorkingCopy workingCopy = (config instanceof ILaunchConfigurationWorkingCopy) ? (ILaunchConfigurationWorkingCopy) config
                : config.getWorkingCopy();
        workingCopy.setAttribute(
                ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO,
                sourceLocatorMemento);
        // Persists the memento so a later read of the attribute returns it.
        workingCopy.doSave();
    }

    /**
     * Initialize the source lookup director.
     */
    private void init() {
        DebugPlugin.getDefault().getLaunchManager()
                .addLaunchConfigurationListener(this);
        IPersistableSourceLocator persistableSourceLocator = null;
        try {
            // Asks the launch manager for the source locator registered under the PDE identifier.
            persistableSourceLocator = DebugPlugin
                    .getDefault()
                    .getLaunchManager()
                    .newSourceLocator(
                            "org.eclipse.pde.ui.launcher.PDESourceLookupDirector"); //$NON-NLS-1$
        } catch (CoreException ce) {
            RLauncherPlugin
                    .warning("PDE source lookup director is not accessible! Default source Container types will be used.", //$NON-NLS-1$
                            ce);
        }
        // This test also fails for null, so a missing or unsuitable locator leaves the PDE
        // director unset.
        if (!(persistableSourceLocator instanceof ISourceLookupDirector)) {
            return;
        }
        pdeSourceLookupDirector = (ISourceLookupDirector) persistableSourceLocator;
    }

    private static boolean areEqual(ISourceContainer firstContainer, ISourceContainer secondContainer) {
        boolean preEqual;
        try {
            // Reflection finds out whether the first container's class overrides equals.
            Method methodEquals = firstContainer.getClass().getMethod("equals", new Class[]{Object.class});
            if (methodEquals.getDeclaringClass().equals(Object.class)) {
                // Without an override, Object.equals would compare identity, so the decision is
                // left to the type and name test below.
                preEqual = true;
            } else {
                preEqual = firstContainer.equals(secondContainer);
            }
        } catch (Exception e) {
            // If the lookup fails, the containers are compared by type and name alone.
            preEqual = true;
        }
        // Example: two distinct instances of a class without an equals override, with the same
        // type and the name "src", count as equal. If the class overrides equals and equals
        // returns false, they do not.
        if (preEqual && firstContainer.getType().equals(secondContainer.getType()) &&
                firstContainer.getName().equals(secondContainer.getName())) {
            return true;
        }
        return false;
    }
}

/*
 * Lists the open workspace projects that have the com.zalnoren.tools.par.ParNature nature and
 * contain the file at IParConstants.PAR_PATH. Each one is wrapped as a ParProject and filed under
 * one shared group, keyed by its key. The lookup methods call initializeAvailableBundles first,
 * which rebuilds the key-to-bundle map from the workspace, so each result reflects the workspace
 * at the moment of the call. getRequiredBundles reads the models of the selected projects and
 * follows their "par" scheme entries to other available projects. getKey computes the same kind of
 * key for a raw IProject without adding it to the map.
 */
package com.zalnoren.tools.par.launcher;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParBundle;
import com.zalnoren.tools.par.wizard.ParInstallationProvider;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundlesListProvider;
import com.zalnoren.tools.rlauncher.configuration.BundleGroup;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * Provides list of imported projects in the workspace that could be launched as
 * parts of par launch configuration(to appear in gui tables).
 */
public final class BundlesListProvider extends AbstractBundlesListProvider {
    /**
     * The only group this provider reports. getGroup and getBundles compare against this exact
     * instance, so another group with the same name does not match.
     */
    private final BundleGroup bundleGroup = new BundleGroup(this, NLSMessages.ParBundleProvider_GroupName);
    private final List<IBundleGroup> groups;

    {
        // Built once and holds only bundleGroup. getGroups returns this same list whenever at
        // least one project qualifies.
        groups = new ArrayList<IBundleGroup>() {
            {
                add(bundleGroup);
            }
        };
    }

    /**
     * Maps ParProject keys such as "par:com.x" to bundles. It is null until the first rebuild, and
     * every rebuild replaces it with a new map.
     */
    private Map<String, IBundle> availableBundles;

    public List<IBundleGroup> getGroups() {
        initializeAvailableBundles();
        // The group is hidden when no project qualifies, so a workspace without par projects shows
        // no group at all.
        if (availableBundles.size() > 0) {
            return groups;
        } else {
            return new ArrayList<IBundleGroup>(0);
        }
    }

    public IBundleGroup getGroup(final IBundle aBundle) {
        // The group is chosen by type alone, so every ParProject belongs to bundleGroup, whether
        // or not it is currently in the map.
        return aBundle instanceof ParProject ? bundleGroup : null;
    }

    public List<IBundle> getAllBundles() {
        return getAvailableBundlesAsList();
    }

    public List<IBundle> getBundles(final IBundleGroup aGroup) {
        // Any group other than bundleGroup gets an empty list, and the workspace is not rescanned.
        if (aGroup != bundleGroup) {
            return Collections.emptyList();
        }
        return getAvailableBundlesAsList();
    }

    public IBundle getBundle(final String aBundleKey) {
        // Rebuilt before the lookup, so a project added since the last call is found. A key for a
        // closed or unqualified project returns null.
        initializeAvailableBundles();
        return availableBundles.get(aBundleKey);
    }

    public String getKey(final Object object) {
        /*
         * Objects currently supported:
         * IProject
         */
        if (!(object instanceof IProject)) {
            return null;
        }

        final IProject project = (IProject) object;
        // Projects rejected here get a null key, the same as non-project objects.
        if (!ParInstallationProvider.isProjectSupported(project)) {
            return null;
        }
        // The key comes from a temporary ParProject, so it is "par:" plus the par content id, or
        // the project name when there is none.
        final ParProject prj = new ParProject(this, project);

        return prj.getKey();
    }

    /**
     * For each selected ParProject, every "par" scheme entry of its model is resolved to an
     * available project. For example, if selected project A lists "par:com.x" and project B has
     * content id com.x, B is returned. Only one level is followed, so B's own par entries are not
     * added. Selected objects that are not ParProject, or that have no model, are skipped.
     */
    public List<IBundle> getRequiredBundles(final Object[] aSelectedBundles, final boolean aIncludeOptional) {

        final List<IBundle> result = new ArrayList<IBundle>();
        final List<IBundle> available = getAvailableBundlesAsList();

        for (final Object bundle : aSelectedBundles) {
            if (bundle instanceof ParProject) {
                final ParProject parProject = (ParProject) bundle;
                final IParModel model = parProject.getModel();
                if (model == null) {
                    continue;
                }

                for (final ParBundle parBundle : model.getBundles()) {
                    if (parBundle.getScheme().equals("par")) {
                        final ParProject required = findMatch(parBundle.getUrl(), available);
                        // Both checks use ParProject key equality. A project named by several
                        // selected models is added once, and a project that is already selected is
                        // never returned as required.
                        if (required != null && !contains(result, required) && !contains(aSelectedBundles, required)) {
                            result.add(required);
                        }
                    }
                }
            }
        }
        return result;
    }

    protected Image getImage(Object aElement) {
        // Every element gets the same par icon, whatever its type.
        return UIImage.getImage("icons/obj16/par_obj.gif");
    }

    /**
     * Returns the first ParProject whose key equals "par:" plus aRef. The order follows the values
     * of a HashMap, so it is not the order of the workspace.
     */
    private static ParProject findMatch(final String aRef, final List<IBundle> aBundles) {
        for (final IBundle bundle : aBundles) {
            if (bundle instanceof ParProject) {
                final ParProject project = (ParProject) bundle;
                if (project.contentEquals(aRef)) {
                    return project;
                }
            }
        }
        return null;
    }

    private static boolean contains(final List<IBundle> aList, final Object aElement) {
        for (final IBundle element : aList) {
            // equals is called on the list element. For ParProject elements this compares keys.
            if (element.equals(aElement)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(final Object[] aArr, final Object aElement) {
        for (final Object element : aArr) {
            // equals is invoked on each array element, so the array must not hold null entries.
            if (element.equals(aElement)) {
                return true;
            }
        }
        return false;
    }

    private List<IBundle> getAvailableBundlesAsList() {
        initializeAvailableBundles();
        // A fresh list on each call, so callers can change it without touching availableBundles.
        final List<IBundle> result = new ArrayList<IBundle>(availableBundles.size());
        for (final IBundle bundle : availableBundles.values()) {
            result.add(bundle);
        }
        return result;
    }

    private void initializeAvailableBundles() {
        // The old map is discarded rather than cleared, so lists built from it earlier are
        // unaffected.
        availableBundles = new HashMap<String, IBundle>();
        IProject[] projects = getProjects();
        populateBundlesMap(availableBundles, projects);
    }

    /**
     * Failures for a single project are logged and only that project is skipped. Failure to list
     * the workspace root is logged and returns null, which populateBundlesMap treats as no
     * projects.
     */
    private static IProject[] getProjects() {
        try {
            final IResource[] members = ResourcesPlugin.getWorkspace().getRoot().members();

            final ArrayList<IProject> list = new ArrayList<IProject>(members.length);
            for (final IResource resource : members) {
                if (resource instanceof IProject) {
                    final IProject project = (IProject) resource;
                    try {
                        // isOpen is tested first so that hasNature, which throws CoreException on
                        // a closed project, is only called on open ones.
                        if (project.isOpen() && project.hasNature("com.zalnoren.tools.par.ParNature")) {
                            final IFile parFile = project.getFile(IParConstants.PAR_PATH);
                            if (parFile.exists()) {
                                list.add(project);
                            }
                        }
                    } catch (final CoreException cex) {
                        Activator.error(cex.getMessage(), cex);
                    }
                }
            }

            return list.toArray(new IProject[list.size()]);
        } catch (final CoreException cex) {
            Activator.error(cex.getMessage(), cex);
        }
        return null;
    }

    private void populateBundlesMap(final Map<String, IBundle> aMap, final IProject[] aProjects) {
        if (aProjects != null) {
            for (final IProject project : aProjects) {
                ParProject bundle = new ParProject(this, project);
                // Projects with equal keys collide here. For example, two projects that both
                // declare content id com.x leave only the last one in the map.
                aMap.put(bundle.getKey(), bundle);
            }
        }
    }

}

package com.zalnoren.tools.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.service.resolver.BaseDescription;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.HostSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.pde.core.plugin.IMatchRules;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.ModelEntry;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * Helper methods for querying PDE's plug-in models.
 * <p>
 * The <code>find*</code> methods that take a version return, in this order: a model whose version
 * matches, preferring workspace and enabled models and then the highest version; unless the lookup
 * is strict, the best model of that id whatever its version; else <code>null</code>.
 * </p>
 */
public final class PDEUtils {

  /** The OSGi framework bundle that PDE uses when nothing else is known. */
  private static final String DEFAULT_SYSTEM_BUNDLE = "org.eclipse.osgi"; //$NON-NLS-1$

  /** Which models a lookup searches. */
  private static final int ANY = 0, TARGET = 1, WORKSPACE = 2;

  private PDEUtils() {
  }

  /**
   * Tells whether the model comes from the target platform (is not a workspace plug-in project).
   * 
   * @param model
   *          the plug-in model
   * @return <code>true</code> when the model is an external (target platform) model
   */
  public static boolean isTargetPlatformBundle(IPluginModelBase model) {
    return model != null && model.getUnderlyingResource() == null;
  }

  /**
   * Finds a workspace or target platform model; a version that no model has gives the best model
   * of the id.
   * 
   * @param id
   *          the symbolic name; <code>system.bundle</code> stands for the framework
   * @param version
   *          the version, <code>null</code> for any
   * @return the model or <code>null</code>
   */
  public static IPluginModelBase findBundle(String id, String version) {
    return find(ANY, id, version, false, IMatchRules.PERFECT);
  }

  /**
   * Finds a model whose version lies in the range; if none does, the best model of the id.
   * 
   * @param id
   *          the symbolic name
   * @param range
   *          the version range, <code>null</code> for any
   * @return the model or <code>null</code>
   */
  public static IPluginModelBase findBundle(String id, VersionRange range) {
    for (IPluginModelBase model : candidates(ANY, id)) {
      if (range == null || range.includes(getBundleVersion(model.getPluginBase().getVersion()))) {
        return model;
      }
    }
    return findBundle(id, (String) null);
  }

  /**
   * Finds the model of a bundle description, also one from a copy of PDE's state (matched then by
   * symbolic name and version).
   * 
   * @param description
   *          the bundle description
   * @return the model or <code>null</code>
   */
  public static IPluginModelBase findBundle(BundleDescription description) {
    IPluginModelBase model = PluginRegistry.findModel(description);
    if (model == null && description.getSymbolicName() != null) {
      model = find(ANY, description.getSymbolicName(), description.getVersion().toString(), true,
          IMatchRules.PERFECT);
    }
    return model;
  }

  /**
   * Finds a target platform model; a version that no model has gives the best one of the id.
   */
  public static IPluginModelBase findTargetPlatformBundle(String id, String version) {
    return find(TARGET, id, version, false, IMatchRules.PERFECT);
  }

  /**
   * Finds a target platform model.
   * 
   * @param strict
   *          <code>true</code> to return only a model that matches the version by the rule
   * @param matchRule
   *          one of {@link IMatchRules}
   */
  public static IPluginModelBase findTargetPlatformBundle(String id, String version, boolean strict, int matchRule) {
    return find(TARGET, id, version, strict, matchRule);
  }

  /**
   * Finds a workspace model; a version that no model has gives the best one of the id.
   */
  public static IPluginModelBase findWorkspaceBundle(String id, String version) {
    return find(WORKSPACE, id, version, false, IMatchRules.PERFECT);
  }

  /**
   * Finds a workspace model.
   * 
   * @param strict
   *          <code>true</code> to return only a model that matches the version by the rule
   * @param matchRule
   *          one of {@link IMatchRules}
   */
  public static IPluginModelBase findWorkspaceBundle(String id, String version, boolean strict, int matchRule) {
    return find(WORKSPACE, id, version, strict, matchRule);
  }

  /**
   * Parses a bundle version.
   * 
   * @param version
   *          the version text
   * @return the version; {@link Version#emptyVersion} for <code>null</code> or text that is no
   *         version
   */
  public static Version getBundleVersion(String version) {
    try {
      return Version.parseVersion(version);
    } catch (IllegalArgumentException e) {
      return Version.emptyVersion;
    }
  }

  /**
   * Tells whether the plug-in has the id and a version that matches the given one by the rule.
   * 
   * @param plugin
   *          the plug-in found
   * @param id
   *          the expected symbolic name
   * @param version
   *          the expected version; <code>null</code> or empty matches any version
   * @param matchRule
   *          one of {@link IMatchRules}: PERFECT = same version, EQUIVALENT = same major and
   *          minor and not lower, COMPATIBLE = same major and not lower, GREATER_OR_EQUAL = not
   *          lower, PREFIX = starts with the given segments, NONE = any version
   * @return <code>true</code> if it matches
   */
  public static boolean isMatch(IPluginBase plugin, String id, String version, int matchRule) {
    if (plugin == null || id == null || !id.equals(plugin.getId())) {
      return false;
    }
    if (version == null || version.trim().length() == 0) {
      return true;
    }
    Version found = getBundleVersion(plugin.getVersion());
    Version wanted = getBundleVersion(version);
    switch (matchRule) {
    case IMatchRules.PERFECT:
      return found.equals(wanted);
    case IMatchRules.EQUIVALENT:
      return found.getMajor() == wanted.getMajor() && found.getMinor() == wanted.getMinor()
          && found.compareTo(wanted) >= 0;
    case IMatchRules.COMPATIBLE:
      return found.getMajor() == wanted.getMajor() && found.compareTo(wanted) >= 0;
    case IMatchRules.GREATER_OR_EQUAL:
      return found.compareTo(wanted) >= 0;
    case IMatchRules.PREFIX:
      String prefix = version.trim();
      String text = found.toString();
      return text.equals(prefix) || text.startsWith(prefix + '.');
    default:
      return true;
    }
  }

  /**
   * @return the models PDE uses: workspace models and the enabled target platform models they do
   *         not shadow
   */
  public static IPluginModelBase[] getActiveBundles() {
    return PluginRegistry.getActiveModels();
  }

  /**
   * @return the plug-in models of the workspace projects
   */
  public static IPluginModelBase[] getWorkspaceBundles() {
    return PluginRegistry.getWorkspaceModels();
  }

  /**
   * @param enabledOnly
   *          <code>true</code> to leave out the models unchecked in the target platform
   * @return the target platform models
   */
  public static IPluginModelBase[] getTargetPlatfomBundles(boolean enabledOnly) {
    IPluginModelBase[] models = PluginRegistry.getExternalModels();
    if (!enabledOnly) {
      return models;
    }
    List<IPluginModelBase> result = new ArrayList<IPluginModelBase>(models.length);
    for (IPluginModelBase model : models) {
      if (model.isEnabled()) {
        result.add(model);
      }
    }
    return result.toArray(new IPluginModelBase[result.size()]);
  }

  /**
   * Collects the bundles that the given ones need, directly or through others, as resolved in the
   * state: required bundles, exporters of imported packages and fragment hosts. The given bundles
   * are looked up in the state by bundle id, so they may come from the state the copy was made of.
   * 
   * @param state
   *          a resolved state
   * @param bundles
   *          the bundles whose prerequisites are wanted
   * @param includeOptional
   *          <code>true</code> to follow optional requirements and imports too
   * @return the prerequisites, without the given bundles
   */
  public static BundleDescription[] getRequiredBundles(State state, List<BundleDescription> bundles,
      boolean includeOptional) {
    Set<BundleDescription> seen = new LinkedHashSet<BundleDescription>();
    Deque<BundleDescription> queue = new ArrayDeque<BundleDescription>();
    for (BundleDescription bundle : bundles) {
      BundleDescription inState = state.getBundle(bundle.getBundleId());
      if (inState != null && seen.add(inState)) {
        queue.add(inState);
      }
    }
    Set<BundleDescription> roots = new LinkedHashSet<BundleDescription>(seen);
    Set<BundleDescription> result = new LinkedHashSet<BundleDescription>();
    while (!queue.isEmpty()) {
      BundleDescription bundle = queue.poll();
      List<BundleDescription> prerequisites = new ArrayList<BundleDescription>();
      for (BundleSpecification spec : bundle.getRequiredBundles()) {
        if (includeOptional || !spec.isOptional()) {
          add(prerequisites, spec.getSupplier());
        }
      }
      for (ImportPackageSpecification spec : bundle.getImportPackages()) {
        Object resolution = spec.getDirective(Constants.RESOLUTION_DIRECTIVE);
        if (ImportPackageSpecification.RESOLUTION_DYNAMIC.equals(resolution)
            || (!includeOptional && ImportPackageSpecification.RESOLUTION_OPTIONAL.equals(resolution))) {
          continue;
        }
        if (spec.getSupplier() instanceof ExportPackageDescription) {
          add(prerequisites, ((ExportPackageDescription) spec.getSupplier()).getExporter());
        }
      }
      HostSpecification host = bundle.getHost();
      if (host != null && host.getHosts() != null) {
        prerequisites.addAll(Arrays.asList(host.getHosts()));
      }
      for (BundleDescription prerequisite : prerequisites) {
        if (seen.add(prerequisite)) {
          queue.add(prerequisite);
        }
        if (!roots.contains(prerequisite)) {
          result.add(prerequisite);
        }
      }
    }
    return result.toArray(new BundleDescription[result.size()]);
  }

  private static void add(List<BundleDescription> list, BaseDescription supplier) {
    if (supplier instanceof BundleDescription) {
      list.add((BundleDescription) supplier);
    } else if (supplier != null && supplier.getSupplier() != null) {
      list.add(supplier.getSupplier());
    }
  }

  private static IPluginModelBase find(int kind, String id, String version, boolean strict, int matchRule) {
    List<IPluginModelBase> models = candidates(kind, id);
    for (IPluginModelBase model : models) {
      if (isMatch(model.getPluginBase(), model.getPluginBase().getId(), version, matchRule)) {
        return model;
      }
    }
    return strict || models.isEmpty() ? null : models.get(0);
  }

  /**
   * The models of the id: workspace models first, then enabled ones, then by descending version.
   */
  private static List<IPluginModelBase> candidates(int kind, String id) {
    List<IPluginModelBase> result = new ArrayList<IPluginModelBase>();
    if (id == null) {
      return result;
    }
    ModelEntry entry = PluginRegistry.findEntry(id);
    if (entry == null && Constants.SYSTEM_BUNDLE_SYMBOLICNAME.equals(id)) {
      entry = PluginRegistry.findEntry(DEFAULT_SYSTEM_BUNDLE);
    }
    if (entry == null) {
      return result;
    }
    if (kind != TARGET) {
      result.addAll(Arrays.asList(entry.getWorkspaceModels()));
    }
    if (kind != WORKSPACE) {
      result.addAll(Arrays.asList(entry.getExternalModels()));
    }
    result.sort((a, b) -> {
      if (isTargetPlatformBundle(a) != isTargetPlatformBundle(b)) {
        return isTargetPlatformBundle(a) ? 1 : -1;
      }
      if (a.isEnabled() != b.isEnabled()) {
        return a.isEnabled() ? -1 : 1;
      }
      return getBundleVersion(b.getPluginBase().getVersion()).compareTo(
          getBundleVersion(a.getPluginBase().getVersion()));
    });
    return result;
  }
}

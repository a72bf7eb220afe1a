/*
 * Collects one package's parts (platforms, JVM scripts, scripts, bundles, Java and native
 * libraries) together with the rules that decide whether and how strictly the package is used.
 * Each add method creates its list on first use. Platforms and scripts skip entries already
 * present by equals, while bundles and libraries keep duplicates. getPlatform falls back to the
 * sibling packages of the parent installation, so setParent must be called before any lookup that
 * can miss locally. merge folds another package's marked lists into this one and keeps the
 * stricter status and the lower-ordinal include condition.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.generator.components.Javalib;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.ParsedBundleInfo;
import com.zalnoren.tools.builder.generator.components.Script;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;
import com.zalnoren.tools.builder.model.PlatformModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackageData {

    /**
     * Constants are ordered by severity, and merge compares ordinals, so reordering them changes
     * which status survives a merge.
     */
    public static enum IncompatibilityStatus {
        NONE,
        WARNING,
        ERROR;
        
        /**
         * Trims and upper-cases first, so " warning " maps to WARNING; an unknown name makes
         * valueOf throw IllegalArgumentException, and a null value fails at trim.
         */
        public static IncompatibilityStatus getValue(String value) {
            return IncompatibilityStatus.valueOf(value.trim().toUpperCase());
        }
    }
    
    /**
     * merge keeps the constant with the lower ordinal, so SPECIAL beats BUNDLES and ALWAYS; the
     * declaration order is part of that rule.
     */
    public static enum IncludeCondition {
        SPECIAL,
        BUNDLES,
        ALWAYS;
        
        /**
         * Same parsing as IncompatibilityStatus.getValue: case and surrounding spaces are ignored,
         * and unknown names throw.
         */
        public static IncludeCondition getValue(String value) {
            return IncludeCondition.valueOf(value.trim().toUpperCase());
        }
    }
    
    /** Marks list fields that are combined by {@link #merge(PackageData)}. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface MergeableList {}
    
    /**
     * Installation whose package list getPlatform searches when this package has no matching
     * platform of its own.
     */
    private InstallationData parent;
    
    /**
     * Each marked list stays null until its add method or merge sets it, so the getters can return
     * null; they return the live list, not a copy.
     */
    @MergeableList
    private List<PlatformModelImpl> platforms;
    @MergeableList
    private List<ScriptModelImpl> scriptsForVms;
    @MergeableList
    private List<Script> scripts;
    @MergeableList
    private List<ParsedBundleInfo> bundles;
    @MergeableList
    private List<Javalib> javalibs;
    @MergeableList
    private List<Nativelib> nativelibs;
    
    private String id;
    private int priority;
    /**
     * Defaults to the strictest status until a setter or merge changes it.
     */
    private IncompatibilityStatus statusOnBadImage = IncompatibilityStatus.ERROR;
    /**
     * setOptionProp switches this to SPECIAL; merge may lower it further by ordinal.
     */
    private IncludeCondition includeCnd = IncludeCondition.BUNDLES;
    private String optionProp;
    private boolean optionDefVal;
    private String baseDir = "machine";
    private String packageFileName;

    public PackageData(String id, String fileName) {
        this.id = id;
        this.packageFileName = fileName;
    }
    
    /**
     * Linear scan by equals; a platform equal to one already held is dropped, so the first
     * instance added is the one kept.
     */
    public void addPlatform(PlatformModelImpl platform) {
        if (this.platforms == null) {
            this.platforms = new ArrayList<PlatformModelImpl>();
        }
        
        boolean platformExists = false;
        for (PlatformModel pm : this.platforms) {
            if (pm.equals(platform)) {
                platformExists = true;
                break;
            }
        }
        
        if (!platformExists) {
            this.platforms.add(platform);
        }
    }

    /**
     * Own platforms win; otherwise the parent's packages are searched in their list order,
     * skipping this one, and the first match is returned. Returns null when no package has the
     * alias.
     */
    public PlatformModelImpl getPlatform(String alias) {
        PlatformModelImpl res = getOwnPlatform(alias);
        
        if (res == null) {
            for (PackageData pd : this.parent.getPackages()) {
                if (pd == this) {
                    continue;
                }
                
                res = pd.getOwnPlatform(alias);
                
                if (res != null) {
                    break;
                }
            }
        }
        
        return res;
    }

    /**
     * Returns the first platform whose id attribute equals the alias. Platforms without that
     * attribute never match, and a null alias never matches because equals(null) is false.
     */
    private PlatformModelImpl getOwnPlatform(String alias) {
        PlatformModelImpl res = null;
        if (this.platforms != null) {
            String aliasAttr;
            for (PlatformModelImpl pm : this.platforms) {
                aliasAttr = (String)pm.getAttribute("com.zalnoren.tools.builder.idAttribute");
                if (aliasAttr != null && aliasAttr.equals(alias)) {
                    res = pm;
                    break;
                }
            }
        }
        return res;
    }
    
    public List<PlatformModelImpl> getPlatforms() {
        return this.platforms;
    }
    
    /**
     * Duplicates by equals are ignored, as in addScript.
     */
    public void addJvmScript(ScriptModelImpl vm) {
        if (this.scriptsForVms == null) {
            this.scriptsForVms = new ArrayList<ScriptModelImpl>();
        }
        
        if (!this.scriptsForVms.contains(vm)) {
            this.scriptsForVms.add(vm);
        }
    }

    public List<ScriptModelImpl> getJvmScripts() {
        return this.scriptsForVms;
    }
    
    public void addScript(Script s) {
        if (this.scripts == null) {
            this.scripts = new ArrayList<Script>();
        }
        
        if (!this.scripts.contains(s)) {
            this.scripts.add(s);
        }
    }

    public List<Script> getScripts() {
        return this.scripts;
    }
    
    /**
     * No duplicate check here, unlike platforms and scripts, so adding the same bundle twice lists
     * it twice; addJavalib and addNativelib behave the same.
     */
    public void addBundle(ParsedBundleInfo b) {
        if (this.bundles == null) {
            this.bundles = new ArrayList<ParsedBundleInfo>();
        }
        
        this.bundles.add(b);
    }

    public List<ParsedBundleInfo> getBundles() {
        return this.bundles;
    }
    
    public void addJavalib(Javalib lib) {
        if (this.javalibs == null) {
            this.javalibs = new ArrayList<Javalib>();
        }
        
        this.javalibs.add(lib);
    }

    public List<Javalib> getJavalibs() {
        return this.javalibs;
    }
    
    public void addNativelib(Nativelib lib) {
        if (this.nativelibs == null) {
            this.nativelibs = new ArrayList<Nativelib>();
        }
        
        this.nativelibs.add(lib);
    }

    public List<Nativelib> getNativelibs() {
        return this.nativelibs;
    }

    /**
     * Ties inclusion to a named option with a default, and marks the package as SPECIAL.
     */
    public void setOptionProp(String optionProp, boolean def) {
        this.optionProp = optionProp;
        optionDefVal = def;
        this.includeCnd = IncludeCondition.SPECIAL;
    }
    
    /**
     * Without an option property the package is always included. With one, a present key counts
     * only if its value is Boolean.TRUE, so a String "true" gives false; a missing key uses the
     * default. Example: property "x", default true, options {} gives true, and options {x="true"}
     * gives false.
     */
    public boolean checkForInclude(Map<String, Object> options) {
        if (optionProp == null) {
            return true;
        }
        
        return options.containsKey(optionProp) ? Boolean.TRUE.equals(options.get(optionProp)) : optionDefVal;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public void setStatusOnBadImage(IncompatibilityStatus statusOnBadImage) {
        this.statusOnBadImage = statusOnBadImage;
    }
    
    public IncompatibilityStatus getStatusOnBadImage() {
        return this.statusOnBadImage;
    }

    public void setParent(InstallationData parent) {
        this.parent = parent;
    }

    public void setIncludeCondition(IncludeCondition includeCnd) {
        this.includeCnd = includeCnd;
    }

    public IncludeCondition getIncludeCondition() {
        return includeCnd;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Package: ").append(this.id).toString();
    }

    public void setPackageBase(String base) {
        baseDir = base;
    }

    public String getPackageBase() {
        return baseDir;
    }

    public String getPackageFileName() {
        return this.packageFileName;
    }

    /**
     * Finds the lists to combine by reflection over this class's declared fields carrying
     * MergeableList, so a new list field joins merging just by being annotated. The id, priority,
     * option property and base directory are left unchanged.
     */
    void merge(PackageData pd) {
        Field[] fields = this.getClass().getDeclaredFields();
        
        for (Field f : fields) {
            if (f.getAnnotation(MergeableList.class) != null) {
                mergeFieldList(f, pd);
            }
        }
        
        // Higher ordinal wins: WARNING merged with ERROR gives ERROR. The include condition takes
        // the lower ordinal instead: BUNDLES merged with SPECIAL gives SPECIAL.
        this.statusOnBadImage = pd.statusOnBadImage.ordinal() > statusOnBadImage.ordinal() ? 
            pd.statusOnBadImage : statusOnBadImage;
        this.includeCnd = pd.includeCnd.ordinal() < includeCnd.ordinal() ?
            pd.includeCnd : includeCnd;
    }

    /**
     * If this list is null, the other package's list object itself is stored, so both packages
     * then share one list and later adds through either are seen by both. Otherwise, elements not
     * already present by equals are appended in order. Duplicates already in the own list stay.
     */
    private void mergeFieldList(Field f, PackageData other) {
        try {
            List own = (List)f.get(this);
            List<? extends Object> external = (List<? extends Object>)f.get(other);
            
            if (own == null) {
                own = external;
                f.set(this, own);
            } else if (external != null) {
                for (Object o : external) {
                    if (!own.contains(o)) {
                        own.add(o);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // ignored
        }
    }
}

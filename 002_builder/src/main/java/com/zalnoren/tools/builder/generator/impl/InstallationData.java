/*
 * Loads an installation directory into memory: package metadata from machine/metadata, OSGi bundle
 * jars from each package's bundles directory, and JVM descriptions from the jvms directory. The
 * intended order is checkIntegrity, then load, as InstallationDataFactory does. load fills
 * packages, the bundles map and jres, and its first step makes later calls return at once. The
 * query methods read that shared state afterwards and guard against packages being null where they
 * check it. A VM is stored with a "predefined:" location, which getVMModelLocation turns back into
 * a path under the jvms directory.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.ParsedBundleInfo;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;
import com.zalnoren.tools.builder.generator.components.SDKBundle;
import com.zalnoren.tools.builder.generator.components.Script;
import com.zalnoren.tools.builder.generator.impl.archive.ArchiveUtil;
import com.zalnoren.tools.builder.generator.parser.MetaDataParser;
import com.zalnoren.tools.builder.generator.parser.impl.MetaDataParserImpl;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.ScriptModelImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.builder.model.PlatformModel;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Constants;
import org.osgi.framework.Version;

/**
 * Each instance is tied to one base directory, and its state is filled once by load.
 */
public class InstallationData
{

    /**
     * Root directory against which the runtime, metadata, bundle and jvms paths are resolved.
     */
    private final File base;
    
    /**
     * Always base/machine; checkIntegrity reassigns it to the same value.
     */
    private File runtime;
    
    /**
     * Stays null until load runs, and load uses that null to tell whether it has already run;
     * query methods treat null as empty or as not found.
     */
    private List<PackageData> packages;
    
    /**
     * Also seeded as the first entry of the bundle base locations in load, so machine/bundles is
     * scanned before any package base.
     */
    public static final String RUNTIME_DIR = "machine";
    
    private static final String JVMS_DIR = "jvms";
    
    private static final String METADATA_DIR = "metadata";
    
    private static final String BUNDLES_DIR = "bundles";
    
    /** predefined jvm properties */
    private enum JvmProp {
        /**
         * The entries built with true (java.name, os.name and processor) must be present in every
         * JVM properties file, or loadJre throws; the others may be missing and then yield null
         * attributes.
         */
        JVM_NAME("java.name", true), JVM_VER("java.version"), JVM_PROFILE("java.vm.profile"), OSNAME(
                "os.name", true), CPU(
                "processor", true), CPU_END("processor.endianness");
        
        public final String key;
        
        public final boolean required;
        
        private JvmProp(String k)
        {
            this(k, false);
        }
        
        private JvmProp(String k, boolean required)
        {
            key = k;
            this.required = required;
        }
    }
    
    /**
     * Keyed by Bundle-SymbolicName with any ';' directives stripped. Each list holds one SDKBundle
     * per distinct Bundle-Version string, as enforced by the lookup in processManifest.
     */
    private final Map<String, List<SDKBundle>> bundles = new HashMap<String, List<SDKBundle>>();
    
    /**
     * Stays null unless loadJvmData finds a jvms directory, so getJres can return null even after
     * load.
     */
    private List<VMModelImpl> jres;
    
    public InstallationData(File base)
    {
        this.base = base;
        runtime = new File(base, RUNTIME_DIR);
    }
    
    /**
     * Returns the installation base.
     * @return a <code>File</code> containing the base for this installation.
     */
    public File getBase()
    {
        return base;
    }
    
    /**
     * Access to the runtime.
     * @return the installation runtime as <code>File</code>
     */
    public File getRuntime()
    {
        return runtime;
    }
    
    /**
     * Checks the installation data directories structure.
     * @throws Exception on error.
     */
    public void checkIntegrity() throws Exception
    {
        // Recomputed from base before checking, so the check does not depend on the field's
        // earlier value.
        runtime = new File(base, RUNTIME_DIR);
        File metadata = new File(runtime, METADATA_DIR);
        // Both machine and machine/metadata must be directories; a missing or plain-file entry
        // falls through to the exception.
        if (runtime.isDirectory() && metadata.isDirectory())
        {
            return;
        }
        throw new InstallationLoaderException("Directory: " + base + " does not contain "
                + "a valid product installation");
    }
    
    /**
     * Load the installation data.
     * @throws Exception when an error occurs during the load.
     */
    public void load() throws Exception
    {
        // Makes repeated calls cheap no-ops; packages is only assigned here.
        if (packages != null)
        {
            return;
        }
        packages = new ArrayList<PackageData>();
        File metadataDir = new File(base, RUNTIME_DIR + "/" + METADATA_DIR);
        
        File[] metadataFiles = FileUtils.listFiles(metadataDir, new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".properties");
            }
        });
        
        // Sorting by lower-cased name makes the parse order independent of the listing order:
        // "B.properties" comes after "a.properties".
        Arrays.sort(metadataFiles, new Comparator<File>()
        {
            public int compare(File o1, File o2)
            {
                String f1 = o1.getName().toLowerCase();
                String f2 = o2.getName().toLowerCase();
                return f1.compareTo(f2);
            }
        });
        
        // first pass collects the package data
        for (File f : metadataFiles)
        {
            // The first pass uses flag false and registers each parsed package under this object
            // before the second pass starts.
            MetaDataParser parser = new MetaDataParserImpl(f, this, false, "platforms");
            PackageData pd = parser.parse();
            pd.setParent(this);
            packages.add(pd);
        }
        
        // second pass parses the metadata again with the flag set
        for (File f : metadataFiles)
        {
            // The second pass uses flag true and drops its return value, so only what the parser
            // changes as a side effect counts. When it runs, every package from the first pass is
            // already in the list.
            MetaDataParser parser = new MetaDataParserImpl(f, this, true, "platforms");
            parser.parse();
        }
        
        // sort packages by priority
        sortPackagesByPriority(packages);
        
        // merge packages
        mergePackages();
        
        // determine bundle base locations
        List<String> baseLocations = new ArrayList<String>();
        // For packages with bases machine, extA and extA, the list becomes [machine, extA]:
        // duplicates and the runtime base are skipped, and first-seen order is kept.
        baseLocations.add(RUNTIME_DIR);
        for (PackageData pd : packages)
        {
            if (RUNTIME_DIR.equals(pd.getPackageBase()) 
                    || baseLocations.contains(pd.getPackageBase()))
            {
                continue;
            }
            baseLocations.add(pd.getPackageBase());
        }
        
        // fill bundle list
        fillBundles(baseLocations);
        
        // load JRE data
        loadJvmData();
        
        // load predefined images
        loadPredefinedImages();
    }
    
    private static void sortPackagesByPriority(List<PackageData> packages)
    {
        // Orders by ascending priority. Collections.sort is stable, so packages with equal
        // priority keep their file-name order from the parse passes.
        Collections.sort(packages, new Comparator<PackageData>() { 
            public int compare(PackageData pd1, PackageData pd2) 
            { 
                if (pd1.getPriority() < pd2.getPriority())
                {
                    return -1;
                }
                if (pd1.getPriority() > pd2.getPriority())
                {
                    return +1;
                }
                return 0;
            }});
    }
    
    private void mergePackages()
    {
        // Groups packages by id. Within a group the order follows the already sorted packages
        // list, so the iteration order of the HashMap does not affect which package is kept.
        Map<String, List<PackageData>> toMerge = new HashMap<String, List<PackageData>>();
        for (PackageData pd : packages)
        {
            String id = pd.getId();
            List<PackageData> list = toMerge.get(id);
            if (list == null)
            {
                list = new ArrayList<PackageData>();
                toMerge.put(id, list);
            }
            // Uses PackageData.equals, so an equal entry is not added to its group twice.
            if (!list.contains(pd))
            {
                list.add(pd);
            }
        }
        
        for (List<PackageData> pkgs : toMerge.values())
        {
            if (pkgs.size() <= 1)
            {
                continue;
            }
            // The first package of the group absorbs the others, and each absorbed package is
            // removed from packages, leaving one package per id.
            PackageData pd = pkgs.get(0);
            for (int i = 1; i < pkgs.size(); i++)
            {
                pd.merge(pkgs.get(i));
                packages.remove(pkgs.get(i));
            }
        }
    }
    
    /**
     * @return the java runtime environments present in the installation.
     */
    public List<VMModelImpl> getJres()
    {
        return jres;
    }
    
    /**
     * @return the platform descriptions which appear in the installation SDK.
     */
    public List<PlatformComponent> getSupportedPlatforms()
    {
        // Platforms are de-duplicated with equals and returned in first-seen order across the
        // priority-sorted packages; before load the result is empty.
        List<PlatformComponent> res = new ArrayList<PlatformComponent>();
        if (packages != null)
        {
            for (PackageData pd : packages)
            {
                List<PlatformModelImpl> pms = pd.getPlatforms();
                if (pms != null)
                {
                    for (PlatformModel pm : pms)
                    {
                        if (!res.contains(pm))
                        {
                            res.add(pm);
                        }
                    }
                }
            }
        }
        return res;
    }

    
    /**
     * Returns the supported VM components that could be used for the provided platform.
     * @param platform - the desired platform model to be evaluated.
     * @return all VM components that can be used for the input desired platform.
     */
    public List<ScriptComponent> getSupportedVms(PlatformComponent platform)
    {
        // A VM script is included when some package's script is compatible both with that VM and
        // with the given platform. Each VM appears at most once, and it is drawn only from
        // packages that declare JVM scripts.
        List<ScriptComponent> res = new ArrayList<ScriptComponent>();
        if (packages != null)
        {
            List<ScriptModelImpl> vms;
            for (PackageData pd : packages)
            {
                vms = pd.getJvmScripts();
                if (vms != null)
                {
                    List<Script> scripts;
                    for(PackageData packageData : packages)
                    {
                        scripts = packageData.getScripts();
                        if(scripts != null)
                        {
                            for(Script script : scripts)
                            {
                                for(ScriptModelImpl m : vms)
                                {
                                    if (!res.contains(m) && script.isVmCompatible(m)
                                            && script.isCompatible(platform))
                                    {
                                        res.add(m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * @return the content packages in the installation data.
     */
    public List<PackageData> getPackages()
    {
        // Returns a copy so callers cannot reorder or shrink the loaded list.
        return packages == null ? Collections.<PackageData>emptyList() : 
                new ArrayList<PackageData>(packages);
    }

    /**
     * Retrieves a package by given id. 
     * @param id the package id.
     * @return the package data or null if no package with provided id 
     * is present in the installation.
     */
    public PackageData getPackage(String id)
    {
        if (packages == null)
        {
            return null;
        }
        PackageData res = null;
        // Returns the first match in priority order and calls equals on pd.getId(), so every
        // loaded package needs a non-null id.
        for (PackageData pd : packages)
        {
            if (pd.getId().equals(id))
            {
                res = pd;
                break;
            }
        }
        return res;
    }
    
    public PackageData getPackage(String id, String fileName)
    {
        if (packages == null)
        {
            return null;
        }
        PackageData res = null;
        for (PackageData pd : packages)
        {
            // Both the id and the package file name must match; the file name is compared on the
            // stored package, which must not be null.
            if (pd.getId().equals(id) && pd.getPackageFileName().equals(fileName))
            {
                res = pd;
                break;
            }
        }
        return res;
    }

    /**
     * Fills the bundle list from the bundles directories of the given package bases.
     */
    private void fillBundles(List<String> packageBases)
    {
        
        for (String packageBase : packageBases)
        {
            // Each base resolves to base/<packageBase>/bundles; bases without that directory are
            // skipped silently.
            File bundles = new File(base, packageBase + '/' + BUNDLES_DIR);
            if (bundles.isDirectory())
            {
                File[] children = FileUtils.listFiles(bundles);
                for (File bundle : children)
                {
                    // Case-insensitive check that the four characters from the last dot are
                    // ".jar": "a.JAR" passes, while "a.jarx" and a name with no dot fail, because
                    // the region would run past the end of the name or start at -1.
                    if (bundle.isFile()
                            && ".jar".regionMatches(true, 0, bundle.getName(), bundle.getName()
                                    .lastIndexOf('.'), ".jar".length()))
                    {
                        // A null result means the jar could not be opened or has no manifest; such
                        // files are skipped without a further warning here.
                        Manifest mf = getManifest(bundle);
                        if (mf != null)
                        {
                            // Jars without Bundle-SymbolicName are not OSGi bundles for this
                            // loader and are only reported.
                            if (mf.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) != null)
                            {
                                processManifest(mf, bundle);
                            }
                            else
                            {
                                BuilderPlugin.warning(
                                        "WARNING: manifest for bundle: "
                                                        + bundle
                                                        + " does not contain a symbolic name clause. This bundle will not be "
                                                        + " added to any images.", null);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static Manifest getManifest(File bundle)
    {
        // Any failure while opening the jar is logged and turned into a null return; the jar is
        // closed in every case.
        JarFile jar = null;
        Manifest res = null;
        try
        {
            jar = new JarFile(bundle);
            res = jar.getManifest();
        }
        catch (Exception e)
        {
            BuilderPlugin.warning("Failed to open manifest for bundle: " + bundle, e);
        }
        finally
        {
            FileUtils.close(jar);
        }
        
        return res;
    }
    
    private void processManifest(Manifest mf, File bundle)
    {
        Attributes mainAttributes = mf.getMainAttributes();
        String symName = mainAttributes.getValue(Constants.BUNDLE_SYMBOLICNAME);
        // A header such as "org.x;singleton:=true" becomes "org.x", so directive variants share
        // one map key.
        symName = stripHeaderDirectives(symName.trim());
        
        String version = mainAttributes.getValue(Constants.BUNDLE_VERSION);
        // Any Fragment-Host header marks the bundle as a fragment; its value is not examined.
        String type = mainAttributes.getValue(Constants.FRAGMENT_HOST) == null ? "host"
                : "fragment";
        // This relative form is what the package metadata uses for locations, so it is the key
        // matched against ParsedBundleInfo.getLocation below.
        String relLocation = "bundles" + '/' + bundle.getName();
        SDKBundle bm = null;
        List<SDKBundle> list = bundles.get(symName);
        if (list != null)
        {
            for (SDKBundle b : list)
            {
                // The identity test covers the case where both versions are null; otherwise the
                // strings must be equal. So "1.0" and "1.0.0" count as different entries here.
                if (version == b.getVersion() || 
                        (version != null && version.equals(b.getVersion())))
                {
                    bm = b;
                    break;
                }
            }
        }
        if (bm == null)
        {
            // A bundle not seen before starts from the jar's file URI and its host or fragment
            // type.
            bm = new SDKBundle(bundle.toURI().toString(), type);
        }
        boolean found = false;
        for (PackageData pd : packages)
        {
            List<ParsedBundleInfo> bundles = pd.getBundles();
            if (bundles == null)
            {
                continue;
            }
            ParsedBundleInfo tmp;
            for (Iterator<ParsedBundleInfo> pbiIt = bundles.iterator(); pbiIt.hasNext();)
            {
                tmp = pbiIt.next();
                // The package entry naming this jar supplies the package id, start level, boot ini
                // value and activation policy, which defaults to "false". The symbolic name and
                // version read from the manifest are written back into that entry.
                if (relLocation.equals(tmp.getLocation()))
                {
                    bm.addJar(relLocation, tmp);
                    bm.setPkgId(pd.getId());
                    Integer startlevel = tmp.getStartlevel();
                    if (startlevel != null)
                    {
                        bm.setStartLevel(startlevel);
                    }
                    bm.setBootIni(tmp.getBootIni());
                    
                    String ap = tmp.getActivation();
                    if (ap == null)
                    {
                        ap = "false";
                    }
                    bm.setActivationPolicy(ap);
                    tmp.setSymName(symName);
                    tmp.setVersion(version);
                }
                else if (symName.equals(tmp.getLinkedBundle()))
                {
                    // Entries linked to this symbolic name add their own jar locations to the same
                    // SDKBundle.
                    bm.addJar(tmp.getLocation(), tmp);
                }
            }
        }
        
        if (!found)
        {
            bm.setLocation(relLocation);
        }
        bm.setSymbolicName(symName);
        bm.setVersion(version);

        if (mainAttributes.getValue(Constants.FRAGMENT_HOST) != null)
        {
            bm.setAttribute(Constants.FRAGMENT_HOST, Boolean.TRUE);
        }
        // The map is re-read because the matching loop declares a local list named bundles. A new
        // list is created on first sight, and a known bundle is not added again.
        list = bundles.get(symName);
        if (list == null)
        {
            list = new ArrayList<SDKBundle>();
            list.add(bm);
        }
        else if (!list.contains(bm))
        {
            list.add(bm);
        }
        bundles.put(symName, list);
    }
    
    private static String stripHeaderDirectives(String header)
    {
        if (header == null)
        {
            return null;
        }
        // Everything from the first ';' on is cut off; a header without ';' is returned unchanged.
        int idx = header.indexOf(';');
        if (idx == -1)
        {
            return header;
        }
        return header.substring(0, idx);
    }
    
    /**
     * Loads the JVM descriptions found in the jvms directory.
     */
    private void loadJvmData()
    {
        // The jvms directory sits directly under base, not under machine; if it is absent, jres
        // stays null.
        File jvmsDir = new File(base, JVMS_DIR);
        if (!jvmsDir.isDirectory())
        {
            return;
        }
        jres = new ArrayList<VMModelImpl>();

        File[] children = FileUtils.listFiles(jvmsDir);
        for (File f : children)
        {
            // Only .properties files describe JVMs; the archives next to them are found later
            // through getAbsoluteArchiveName.
            if (f.getName().endsWith(".properties"))
            {
                loadJre(jvmsDir, f);
            }
        }
    }
    
    private void loadJre(File jvmsDir, File props)
    {
        String name = props.getName();
        // Drops the extension: "jre6.properties" gives the VM name "jre6", which is used in
        // messages and in the archive lookup.
        name = name.substring(0, name.length() - ".properties".length());
        Properties p = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(props); 
            p.load(in);
        }
        catch (IOException ioe)
        {
            // I/O failures become the unchecked loader exception, which aborts the whole load.
            throw new InstallationLoaderException("Failed to load data for VM: " + name, ioe);
        }
        finally
        {
            FileUtils.close(in);
        }
        for (JvmProp pKey : JvmProp.values())
        {
            if (pKey.required && !p.containsKey(pKey.key))
            {
                throw new InstallationLoaderException("Required key " + pKey.key + 
                        " not found in metadata for VM " + name);
            }
        }
        
        List<Os> osList = extractOsList(p.getProperty(JvmProp.OSNAME.key));
        String cpuName = p.getProperty(JvmProp.CPU.key);
        // The required-key check above guarantees that processor is present, so the value can be
        // trimmed before the lookup.
        Cpu cpu = Cpu.getCpu(cpuName.trim());
        // An os.name that yields no known OS, or an unknown processor, rejects the whole JVM entry
        // rather than skipping it.
        if (osList.size() == 0 || cpu == null)
        {
            throw new InstallationLoaderException("Metadata for JVM " + name + 
                    " does not contain OS or CPU data");
        }

        String cpuEnd = p.getProperty(JvmProp.CPU_END.key);
        PlatformModelImpl platform = PlatformModelFactory.getModel(osList, cpu, cpuEnd);
        // Appending '.' keeps prefixes apart: for "jre6", "jre6.zip" matches and "jre6x.zip" does
        // not.
        String absolute = getAbsoluteArchiveName(jvmsDir, name + '.');
        // getVMModelLocation strips this prefix and resolves the rest against base/jvms.
        absolute = "predefined:" + absolute;
        VMModelImpl res = new VMModelImpl(absolute);
        res.setAttribute("com.zalnoren.tools.builder.scriptReference", p.getProperty(JvmProp.JVM_NAME.key));
        res.setAttribute("com.zalnoren.tools.builder.versionAttribute", p.getProperty(JvmProp.JVM_VER.key));
        res.setAttribute("com.zalnoren.tools.builder.jvmComponent.profile", p.getProperty(JvmProp.JVM_PROFILE.key));
        res.setPlatforms(Arrays.asList(new PlatformModelImpl[] {platform}));
        res.setAttribute("com.zalnoren.tools.builder.scriptReference", p.getProperty(JvmProp.JVM_NAME.key));
        res.setAttribute("com.zalnoren.tools.builder.nameAttribute", res.constructName());
        jres.add(res);
    }
    
    private static List<Os> extractOsList(String clause)
    {
        if (clause == null)
        {
            return Collections.emptyList();
        }
        clause = clause.trim();
        // Entries are trimmed and empty ones ignored; unknown names are warned about and dropped,
        // and duplicates are kept once. For "A, ,B,A" with both names known, the result is [A, B].
        String[] list = clause.split(",");
        List<Os> res = new ArrayList<Os>();
        for (String entry : list)
        {
            entry = entry.trim();
            if (entry.length() > 0)
            {
                Os tmp = Os.getOs(entry);
                if (tmp == null)
                {
                    BuilderPlugin.warning("Unknown entry in VM data definition: " + clause 
                            + " entry: " + entry, null);
                }
                else if (!res.contains(tmp))
                {
                    res.add(tmp);
                }
            }
        }
        return res;
    }
    
    private static String getAbsoluteArchiveName(File base, String name)
    {
        String res = null;
        // Takes the first matching .zip or tar-gzip file in listing order; if none matches, the
        // JVM cannot be loaded and an exception is thrown.
        File[] children = FileUtils.listFiles(base);
        for (File f : children)
        {
            String s = f.getName();
            if (s.startsWith(name) 
                    && (s.endsWith(".zip") || endsWith(s, ArchiveUtil.TGZ_EXT)))
            {
                res = s;
                break;
            }
        }
        if (res == null)
        {
            throw new InstallationLoaderException("Unable to find archive for "
                    + "JRE: " + name);
        }
        return res;
    }
    
    private static boolean endsWith(String name, String[] suffices)
    {
        // True if the name ends with any of the given suffixes; an empty suffix array gives false.
        for (String suffix : suffices)
        {
            if (name.endsWith(suffix))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Loads the list of predefined images. Currently does nothing.
     */
    private void loadPredefinedImages()
    {
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Location: ").append(base);
        sb.append("\n PACKAGES: ").append(packages);
        sb.append("\n JREs: ").append(jres);
        sb.append(" \n BUNDLES: ").append(bundles);
        return sb.toString();
    }

    public SDKBundle getBundle(String symName, String version)
    {
        List<SDKBundle> bundles = this.bundles.get(symName);
        if (bundles == null)
        {
            return null;
        }
        // With a single candidate, or no requested version, the first registered bundle is
        // returned even if its version differs.
        if (bundles.size() == 1 || version == null)
        {
            return bundles.get(0);
        }
        Version outVer = null;
        try
        {
            // An unparseable requested version leaves outVer null, which disables exact matching
            // so that only the highest-version pick below applies.
            outVer = new Version(version);
        }
        catch (IllegalArgumentException e)
        {
            /*ignore */
        }
        SDKBundle high = null;
        Version highVersion = null;
        for (SDKBundle b : bundles)
        {
            Version bVer = null;
            try
            {
                bVer = new Version(b.getVersion());
            }
            catch (IllegalArgumentException e)
            {
                /*ignore */
            }
            // OSGi Version comparison treats "1.0" and "1.0.0" as equal, unlike the string match
            // used when building the map.
            if (outVer != null && bVer != null && outVer.compareTo(bVer) == 0)
            {
                return b;
            }
            // The current best is replaced when the new version is higher, or when either version
            // is unparseable. For 1.0, 2.0 and 1.5 with request 3.0, the result is 2.0.
            if (bVer == null || highVersion == null || !(highVersion.compareTo(bVer) >= 0))
            {
                high = b;
                highVersion = bVer;
            }
        }
        return high;
    }

    public List<SDKBundle> getAllBundles()
    {
        // Flattens every version list into one new list; the order follows the HashMap and is not
        // defined.
        ArrayList<SDKBundle> res = new ArrayList<SDKBundle>(bundles.size());
        for (List<SDKBundle> list : bundles.values())
        {
            res.addAll(list);
        }
        return res;
    }

    public VMModelImpl getVmModel(VMComponent src)
    {
        // src must be non-null; a null attribute map, or no JVM data, yields null.
        if (jres != null && src.getAttributes() != null)
        {
            Map<String, Object> srcAttrs;
            Map<String, Object> jreAttrs;
            for (VMModelImpl jre : jres)
            {
                boolean found = true;
                srcAttrs = src.getAttributes();
                jreAttrs = jre.getAttributes();
                // A stored JVM matches when each of its attributes with a non-null value is
                // present in src with an equal value; extra src attributes are ignored. The first
                // matching JVM in load order wins.
                for (String key : jreAttrs.keySet())
                {
                    if (!srcAttrs.containsKey(key) && jreAttrs.get(key) != null)
                    {
                        found = false;
                        break;
                    }

                    Object v = srcAttrs.get(key);
                    Object e = jreAttrs.get(key);
                    // This catches a key that src maps to null while the stored JVM has a non-null
                    // value.
                    if (v == null && v != e)
                    {
                        found = false;
                        break;
                    }
                    else if (v != null && !v.equals(e))
                    {
                        // An unequal value is still accepted when win8JreFix approves it for the
                        // platform key.
                        if (!win8JreFix(key, (String)v))
                        {
                            found = false;
                            break;
                        }
                    }
                }

                if (found)
                {
                    return jre;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true if the key is the first platform attribute and the OS part of its value
     * lists exactly the known Windows versions, so that a mismatching value is still accepted.
     */
    private static boolean win8JreFix(String key, String value)
    {
        if(!"generator.platform0".equals(key))
        {
            return false;
        }
        // The OS list is the segment before the first ';', split on commas without trimming. An
        // empty first segment returns false.
        String[] arr = value.split(";");
        if(arr[0].length() != 0)
        {
            String[] entries = arr[0].split(",");
            List<Os> osList = new ArrayList<Os>();
            for (String entry : entries)
            {
                osList.add(Os.getOs(entry));
            }

            List<Os> winOs = 
                Arrays.asList(new Os[]{Os.WIN2003, Os.WIN2K, Os.WIN7, Os.WIN95, 
                                       Os.WINNT, Os.WINVISTA, Os.WINXP, Os.WIN98});

            if(osList.containsAll(winOs))
            {
                // Size equality combined with containsAll means the list must hold exactly the
                // eight Windows entries, with no extras or unknowns, which appear as null entries.
                if(osList.size() == winOs.size())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getVMModelLocation(VMComponent vm)
    {
        String location = vm.getLocation();
        // For "predefined:jre6.zip" the result is <base>/jvms/jre6.zip; any other location is
        // returned unchanged, and a null location fails here.
        if(location.startsWith("predefined:"))
        {
            //remove the predefined: prefix and resolve against the jvms directory
            location = base.getAbsolutePath() + File.separator 
                                + "jvms" + File.separator 
                                + location.substring(location.indexOf(":") + 1); 
        }
        return location;
    }

}

/*
 * Rewrites the startup scripts and the common.prs properties file of the framework package while
 * an image is generated. initialize stores the installation data, package list, image description
 * and options, and every later step reads them, so it must run before modify. Each isSupported
 * overload picks its input: one by file name, the other by package id. modify routes common.prs to
 * editCommonPrs and the shell or batch scripts to editStartupScripts, then copies whatever input
 * is left. Script editing inserts variable assignments that it derives from the image's VM,
 * platform and framework-option components and from the installed packages.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.FrameworkOptionsComponent;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.Script;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractMemCachePostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.common.PluginUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;

public final class FwScriptsPostProcessor extends AbstractMemCachePostProcessor {

    /*
     * Constants
     */
    private static final String MBS_FRAMEWORK_PKG_ID = "com.zalnoren.mbs.framework";

    /**
     * Package ids that getExtScripts turns into helper-script references in EXT_FILES; any other
     * package id adds nothing.
     */
    private static final String[] SCRIPT_PACKAGES = new String[]{
        "osgimobile", "mgui", "rmt"};

    /**
     * Names handled as Unix shell scripts, which get an empty assignment prefix, LF line ends,
     * quoted values and a closing export line.
     */
    private static final String[] SUPPORTED_LIN_SCRIPTS = new String[] {
        "server", "server.sh"
    };

    /**
     * Names handled as Windows batch scripts, which get the "set " prefix, CRLF line ends and
     * assignments placed after the setlocal line.
     */
    private static final String[] SUPPORTED_WIN_SCRIPTS = new String[] {
        "server.bat"
    };

    private static final String COMMON_PRS = "common.prs";

    /**
     * Lowest start level allowed in emulator images; editCommonPrs raises lower configured levels
     * to this value.
     */
    private static final int IAGENT_DEFAULT_START_LEVEL = 4;

    /*
     * Script variable names
     */
    static final String PROCESSOR = "PROCESSOR";
    private static final String SKIP_BOOTINI = "SKIP_BOOTINI";
    private static final String EXT_FILES = "EXT_FILES";
    private static final String VM_HOME = "VM_HOME";
    /**
     * The leading underscore is part of the variable name that setFwArgs writes.
     */
    private static final String ARGS ="_ARGS";
    private static final String FEATURES = "FEATURES";
    private static final String MBS_ROOT = "MBS_ROOT";

    /*
     * Relative reference to the jre directory
     */
    private static final String REL_JRE = "../../../../jvms";

    /*
     * Configuration token
     */
    private static final String SETLOCAL = "setlocal";

    /*
     * CVM reference
     */
    private static final String CVM_ID = "cvm";

    /*
     * Properties
     */
    private static final String DEL_STORAGE_PROP = "mbs.storage.delete";
    /**
     * editCommonPrs rewrites both property keys in place, or appends them if common.prs lacks
     * them.
     */
    private static final String STARTLEVEL_PROP = "mbs.startlevel";

    private InstallationData install;
    private List<PackageData> packages;
    private ImageDescription image;
    private boolean emulator;
    private Map<String, Object> options;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(InstallationData install, List<PackageData> packages, ImageDescription image,
                           Map<String, Object> options) {
        this.install = install;
        this.packages = packages;
        this.image = image;
        this.options = options;
        // Only a Boolean.TRUE option value enables emulator mode; a null options map or any other
        // value leaves it false.
        this.emulator = options != null && Boolean.TRUE.equals(options.get("generate.emulator.image"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(File f, String entryName) {
        // A non-null entryName means the data comes from an archive entry, so the name is taken
        // from that entry; otherwise the file's own name is used.
        String name = entryName == null? f.getName(): extractFileName(entryName);
        // Matching is by exact name, so "server.sh" is accepted while "start.sh" or "Server.bat"
        // is not.
        if (!contains(SUPPORTED_LIN_SCRIPTS, name)
                && !contains(SUPPORTED_WIN_SCRIPTS, name)
                && !COMMON_PRS.equals(name)) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(PackageData pd) {
        // Only the framework package is post-processed; a null package id yields false.
        return MBS_FRAMEWORK_PKG_ID.equals(pd.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modify(File file, String entryName, InputStream in, OutputStream out)
        throws IOException, PostProcessorException {
        // Derives the name the same way as isSupported, so dispatch here agrees with the earlier
        // selection.
        String name = entryName == null? file.getName(): extractFileName(entryName);

        // Reader and writer both use the platform default charset, so unchanged lines keep the
        // same encoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String lineSeparator = null;
        // The line end is chosen by name: server.bat gets CRLF, while server, server.sh and
        // common.prs get LF.
        if (contains(SUPPORTED_WIN_SCRIPTS, name)) {
            lineSeparator = "\r\n";
        } else {
            lineSeparator = Character.toString('\n');
        }
        OutputStreamWriter writer = new OutputStreamWriter(out);

        // editCommonPrs reads the whole input, so the copy loop below writes nothing for it.
        // editStartupScripts reads only the header lines, so the loop copies the rest of the
        // script after the inserted block.
        if (COMMON_PRS.equals(name)) {
            editCommonPrs(br, writer);
        } else {
            editStartupScripts(file, name, br, writer, lineSeparator);
        }

        String line = null;
        while ((line = br.readLine()) != null) {
            writer.write(line);
            writer.write(lineSeparator);
        }

        // The writer is flushed but not closed, so the caller keeps ownership of the output
        // stream.
        writer.flush();
    }

    /**
     * Collects the properties to enforce in a map and replaces the first matching line of each.
     * Keys never found are appended at the end. Every output line ends with LF.
     */
    private void editCommonPrs(BufferedReader br, OutputStreamWriter writer)
        throws IOException {
        String line = null;
        Map<String, String> props = new HashMap<String, String>();
        // Storage deletion is requested only when the option holds Boolean.TRUE.
        if (options != null && Boolean.TRUE.equals(options.get("target.image.clear.storage"))) {
            props.put(DEL_STORAGE_PROP, "true");
        }
        // getStartLevel returns -1 when no framework-options component exists; that value, and
        // also zero, leaves the start-level property untouched.
        int startlevel = getStartLevel();;
        if (startlevel > 0) {
            // Example: with emulator set, a configured level of 2 becomes 4, while a level of 6
            // stays 6.
            if (emulator && startlevel < IAGENT_DEFAULT_START_LEVEL) {
                // specific case with default iAgent start level
                startlevel = IAGENT_DEFAULT_START_LEVEL;
            }
            props.put(STARTLEVEL_PROP, Integer.toString(startlevel));
        }
        while ((line = br.readLine()) != null) {
            // Once every property has been replaced, the remaining lines are copied without
            // scanning.
            if (props.size() > 0) {
                String prop = extractProp(line, props);
                if (prop != null && props.containsKey(prop)) {
                    // The whole line is replaced, so "  mbs.startlevel = 1" becomes
                    // "mbs.startlevel=4". Removing the key means later duplicates are copied
                    // unchanged.
                    writer.write(prop + '=' + props.get(prop));
                    props.remove(prop);
                } else {
                    writer.write(line);
                }
            } else {
                writer.write(line);
            }
            writer.write('\n');
        }
        // Keys not found in the file are appended here. They come from a HashMap, so the order of
        // these appended lines is not fixed.
        Set<String> keys = props.keySet();
        for (String key : keys) {
            writer.write(key + '=' + props.get(key));
            writer.write('\n');
        }
        writer.flush();
    }

    /**
     * Returns the first key found anywhere in the line whose following text, after trimming,
     * starts with '='. For example, "mbs.startlevel = 3" matches, while "mbs.startlevelX=3" does
     * not.
     */
    private static String extractProp(String line, Map<String, String> props) {
        String res = null;
        for (String prop : props.keySet()) {
            int pos = line.indexOf(prop);
            if (pos != -1 && line.substring(pos + prop.length()).trim().startsWith("=")) {
                res = prop;
                break;
            }
        }
        return res;
    }

    /**
     * Only the first framework-options component counts; an image without one yields -1.
     */
    private int getStartLevel() {
        List<FrameworkOptionsComponent> fwopts = image.getComponents(FrameworkOptionsComponent.class);
        return fwopts.size() > 0? fwopts.get(0).getStartLevel(): -1;
    }

    /**
     * Copies the script header, then writes the variable block. Windows copies through setlocal;
     * Unix copies only the first line. Other names throw PostProcessorException.
     */
    private void editStartupScripts(File file, String name, BufferedReader br, OutputStreamWriter writer,
            String lineSeparator)
            throws IOException, PostProcessorException {
        String prefix = null;
        boolean unix = false;
        if (contains(SUPPORTED_LIN_SCRIPTS, name)) {
            unix = true;
            prefix = "";
        } else if (contains(SUPPORTED_WIN_SCRIPTS, name)) {
            prefix = "set ";
        } else {
            throw new PostProcessorException("Unsupported file: " + file);
        }

        // Both values stay null unless the script sits in a per-VM directory below bin/vms.
        String vmHome = getVmHome(file, unix, image, emulator, REL_JRE);

        String extScripts = getExtScripts(file, unix);

        String line = null;
        line = br.readLine();
        // If a batch file has no setlocal line, the whole file is copied here and the assignments
        // end up after it.
        if (!unix) {
            // Copy lines up to and including 'setlocal'.
            while (line != null) {
                writer.write(line);
                writer.write(lineSeparator);
                if (line.trim().startsWith(SETLOCAL)) {
                    break;
                }
                line = br.readLine();
            }
        } else {
            // Unix scripts keep only their first line above the inserted assignments.
            writer.write(line);
            writer.write(lineSeparator);
        }

        // Collects assigned names only for Unix, for the final export line. The null list on
        // Windows is why the later helpers check the prefix before adding.
        List<String> variables = unix? new ArrayList<String>(): null;
        // Always emitted, giving SKIP_BOOTINI="true" on Unix and set SKIP_BOOTINI="true" on
        // Windows.
        writer.write(prefix + SKIP_BOOTINI + '=' + '"' + Boolean.TRUE.toString().toLowerCase() + '"');
        writer.write(lineSeparator);
        if (variables != null) {
            variables.add(SKIP_BOOTINI);
        }

        if (extScripts != null) {
            writer.write(prefix + EXT_FILES + '=' + extScripts);
            writer.write(lineSeparator);
            if (variables != null) {
                variables.add(EXT_FILES);
            }
        }

        if (vmHome != null) {
            // Paths containing a space are quoted, so "C:\My VMs\jre" becomes "\"C:\My VMs\jre\"".
            if (vmHome.indexOf(' ') >= 0) {
                vmHome = '\"' + vmHome + '\"';
            }
            writer.write(prefix + VM_HOME + '=' + vmHome);
            writer.write(lineSeparator);
            if (variables != null) {
                variables.add(VM_HOME);
            }
        }

        String processor = getProcessor(image, install, unix);
        if (processor != null) {
            writer.write(prefix + PROCESSOR + '=' + processor);
            writer.write(lineSeparator);
            if (variables != null) {
                variables.add(PROCESSOR);
            }
        }

        // MBS_ROOT is written only in emulator images, and only for scripts in a directory named
        // cvm.
        if (emulator && CVM_ID.equals(file.getParentFile().getName())) {
            writer.write(prefix + MBS_ROOT + '=' + getMbsRoot());
            writer.write(lineSeparator);
            if (variables != null) {
                variables.add(MBS_ROOT);
            }
        }

        setFwArgs(writer, prefix, variables);
        setFwFeatures(writer, prefix, variables);

        // Exports every variable collected above in insertion order, for example "export
        // SKIP_BOOTINI EXT_FILES VM_HOME ", with a trailing space.
        if (variables != null) {
            writer.write("export ");
            for (String variable : variables) {
                writer.write(variable + ' ');
            }
            writer.write(lineSeparator);
        }
    }

    /**
     * Asks each FwOption constant for a script value from the framework-options components and
     * skips null results. When a variable manager exists, each value goes through string
     * substitution, and a CoreException becomes a PostProcessorException. Values "-a" and "-b x"
     * give _ARGS="-a -b x" on Unix and set _ARGS=-a -b x on Windows.
     */
    private void setFwArgs(OutputStreamWriter writer, String prefix, List<String> vars)
        throws IOException, PostProcessorException {
        List<FrameworkOptionsComponent> fwopts = image.getComponents(FrameworkOptionsComponent.class);

        List<String> opts = new ArrayList<String>();
        for (FwOption opt : FwOption.values()) {
            String tmp = opt.scriptValue(fwopts);
            if (tmp != null) {
                IStringVariableManager variablesManager = PluginUtilities.getStringVariableManager();
                if (variablesManager != null) {
                    try {
                        tmp = variablesManager.performStringSubstitution(tmp);
                    } catch (CoreException e) {
                        throw new PostProcessorException(e.getMessage(), e);
                    }
                }
                opts.add(tmp);
            }
        }

        if (opts.size() > 0) {
            // An empty prefix marks Unix, matching the choice made in editStartupScripts.
            boolean unix = prefix.length() == 0;
            writer.write(prefix + ARGS + '=');
            if (unix) {
                writer.write('"');
            }
            for (int i = 0; i < opts.size() - 1; i++) {
                writer.write(opts.get(i));
                writer.write(' ');
            }
            writer.write(opts.get(opts.size() - 1));
            if (unix) {
                writer.write('"');
            }
            writer.write('\n');
            // vars is non-null exactly when the prefix is empty, so this add never touches the
            // null Windows list.
            if (prefix.length() == 0) {
                vars.add(ARGS);
            }
        }
    }

    /**
     * Joins the trimmed javaProps attribute of every framework-options component with spaces and
     * substitutes variables. The result is appended to the existing FEATURES value. Example:
     * "-Da=1" gives FEATURES="$FEATURES -Da=1" on Unix and set FEATURES=%FEATURES% -Da=1 on
     * Windows.
     */
    private void setFwFeatures(OutputStreamWriter writer, String prefix, List<String> vars)
        throws IOException, PostProcessorException {
        List<FrameworkOptionsComponent> fwopts = image.getComponents(FrameworkOptionsComponent.class);

        StringBuilder sb = new StringBuilder();
        for (FrameworkOptionsComponent cmp : fwopts) {
            String tmp = (String)cmp.getAttribute(
                "com.zalnoren.tools.builder.javaProps");
            if (tmp != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(tmp.trim());
            }
        }
        if (sb.length() > 0) {
            String javaProps = sb.toString();
            IStringVariableManager variablesManager = PluginUtilities.getStringVariableManager();
            if (variablesManager != null) {
                try {
                    javaProps = variablesManager.performStringSubstitution(javaProps);
                } catch (CoreException e) {
                    throw new PostProcessorException(e.getMessage(), e);
                }
            }

            boolean unix = prefix.length() == 0;
            String featuresVar = unix? "$FEATURES": "%FEATURES%";
            writer.write(prefix + FEATURES + '=');
            if (unix) {
                writer.write('"');
            }
            writer.write(featuresVar + ' ' + javaProps.toString());
            if (unix) {
                writer.write('"');
            }
            writer.write('\n');
            if (unix) {
                vars.add(FEATURES);
            }
        }
    }

    /**
     * @return true if an array contains a string entry, false otherwise.
     */
    private static boolean contains(String[] arr, String entry) {
        // Calls equals on each array element, so a null entry simply returns false.
        for (String s : arr) {
            if (s.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parent directory name is the VM id; for example, .../bin/vms/cvm/server gives "cvm".
     * Among VM components whose scriptReference equals that id, emulator mode takes the absolute
     * path of an existing location and stops. Otherwise it uses the JRE directory name of the own
     * VM, or of an external JRE. Later matches overwrite earlier ones. Non-emulator names get
     * relJre prepended, and Windows paths use backslashes, so "jre1" becomes
     * ..\..\..\..\jvms\jre1.
     */
    static String getVmHome(File f, boolean unix, ImageDescription image, boolean emulator, String relJre) {
        String jvmId = f.getParentFile().getName();
        // Returns null for files outside bin/vms and for files whose parent name is a suffix of
        // "bin/vms", such as a script directly in vms.
        if (f.toURI().toString().indexOf("bin/vms") < 0 || "bin/vms".endsWith(jvmId)) {
            return null;
        }

        String name = null;

        List<VMComponent> imageVms = image.getComponents(VMComponent.class);
        for (VMComponent vm : imageVms) {
            String id = (String)vm.getAttribute("com.zalnoren.tools.builder.scriptReference");
            if (!jvmId.equals(id)) {
                continue;
            }

            if (emulator) {
                File vmFile = new File(vm.getLocation());
                if (vmFile.exists()) {
                    name = vmFile.getAbsolutePath();
                    break;
                }
            }

            VMComponent own = findOwnVm(imageVms, jvmId, unix);
            if (Boolean.TRUE.equals(vm.getAttribute("com.zalnoren.tools.builder.externalJre"))) {
                name = VMModelImpl.getJreDirName(own == null? vm: own);
            } else if (own != null) {
                name = VMModelImpl.getJreDirName(own);
            }

            // Falls back to the last segment of the external JRE's location when no directory name
            // was found.
            if (name == null && Boolean.TRUE.equals(vm.getAttribute("com.zalnoren.tools.builder.externalJre"))) {
                name = new File(vm.getLocation()).getName();
            }
        }
        if (name != null) {
            name = (emulator? "": relJre + '/') + name;
            if (!unix) {
                name = name.replace('/', '\\');
            }
        }
        return name;
    }

    /**
     * Returns a VMModelImpl wrapping the first non-external VM with the given scriptReference that
     * has a fitting platform. Unix needs LINUX, Windows needs an OS of family "Windows", and QNX
     * is accepted for both. It returns null when none fits.
     */
    static VMComponent findOwnVm(List<VMComponent> imageVms, String jvmId,
            boolean unix) {
        VMComponent res = null;
        for (VMComponent vmc : imageVms) {
            if (jvmId.equals(vmc.getAttribute("com.zalnoren.tools.builder.scriptReference"))
                    && !Boolean.TRUE.equals(vmc.getAttribute("com.zalnoren.tools.builder.externalJre"))) {
                VMModelImpl ownVm = new VMModelImpl(vmc);
                for (PlatformModelImpl pm : ownVm.getPlatforms()) {
                    if ((unix && pm.getOsList().contains(Os.LINUX))
                            || pm.getOsList().contains(Os.QNX)) {
                        res = ownVm;
                        return res;
                    }
                    if (!unix) {
                        for (Os os : pm.getOsList()) {
                            if ("Windows".equals(os.family)) {
                                res = ownVm;
                                return res;
                            }
                        }
                    }

                }
            }
        }
        return res;
    }

    /**
     * Uses the same bin/vms guard as getVmHome. mgui and rmt add scripts from the parent
     * directory. osgimobile adds the VM-local script when any non-excluded script under
     * bin/vms/<id>/ is compatible with an image platform, and the parent one otherwise. Example on
     * Unix with rmt and a generic osgimobile: "\"../rmt ../osgimobile\"".
     */
    private String getExtScripts(File f, boolean unix) {
        String jvmId = f.getParentFile().getName();
        if (f.toURI().toString().indexOf("bin/vms") < 0 || "bin/vms".endsWith(jvmId)) {
            return null;
        }

        String dirName = "bin/vms/" + jvmId + '/';
        StringBuilder res = new StringBuilder();
        StringBuilder osgimobileScripts = new StringBuilder();
        for (PackageData pd : packages) {
            if (contains(SCRIPT_PACKAGES, pd.getId())) {
                if ("mgui".equals(pd.getId())) {
                    res.append(' ').append(unix? "../mgui": "..\\mgui.bat");
                } else if ("osgimobile".equals(pd.getId())) {
                    boolean foundVmSpecific = false;
                    for (Script s : pd.getScripts()) {
                        if (s.isExcludedFromImage() || !s.getName().startsWith(dirName)) {
                            continue;
                        }
                        for (PlatformComponent cmp : image.getComponents(PlatformComponent.class)) {
                            if (s.isCompatible(cmp)) {
                                osgimobileScripts.append(' ').append(unix? "osgimobile": "osgimobile.bat");
                                foundVmSpecific = true;
                                break;
                            }
                        }
                        if (foundVmSpecific) {
                            break;
                        }
                    }
                    if (!foundVmSpecific) {
                        osgimobileScripts.append(' ').append(unix? "../osgimobile": "..\\osgimobile.bat");
                    }
                } else if ("rmt".equals(pd.getId())) {
                    res.append(' ').append(unix? "../rmt": "..\\rmt.bat");
                }
            }
        }
        // osgimobile references are placed after all mgui and rmt references, whatever the package
        // order.
        res.append(osgimobileScripts);

        if (res.length() == 0) {
            return null;
        }

        // Trimming removes the leading space that each append adds.
        String value = res.toString().trim();
        if (unix) {
            value = '\"' + value + '\"';
        }
        return value;
    }

    /**
     * Checks platform components in order. A toolchain attribute wins at once; next comes a
     * platform id that appears in any installed native-library location. Otherwise the CPU name is
     * used, skipping null, EMULATOR and COMMON CPUs. Unix skips platforms whose first OS is in the
     * WinXP family and maps X86 on Linux or macOS to "x86". The first non-null result ends the
     * search.
     */
    static String getProcessor(ImageDescription image, InstallationData install,
            boolean unix) {
        String res = null;
        for (PlatformComponent platform : image.getComponents(PlatformComponent.class)) {
            PlatformModelImpl pm = platform instanceof PlatformModelImpl?
                (PlatformModelImpl)platform: new PlatformModelImpl(platform);
            if (pm.getAttribute("com.zalnoren.tools.builder.toolchain") != null) {
                return (String)pm.getAttribute("com.zalnoren.tools.builder.toolchain");
            }
            String platformId = (String)pm.getAttribute("com.zalnoren.tools.builder.idAttribute");
            if (platformId != null) {
                for (PackageData p : install.getPackages()) {
                    if (p.getNativelibs() == null) {
                        continue;
                    }
                    for (Nativelib nlib : p.getNativelibs()) {
                        if (nlib.getLocation().contains(platformId)) {
                            res = platformId;
                            return res;
                        }
                    }
                }
            }
            Cpu cpu = pm.getCpu();
            if (cpu == null || cpu == Cpu.EMULATOR || cpu == Cpu.COMMON) {
                continue;
            }
            res = cpu.name;
            List<Os> osList = pm.getOsList();
            // A null OS list keeps the CPU name but moves on, so a later platform can still
            // replace it; if none does, it is returned.
            if (osList == null) {
                continue;
            }
            if (unix && osList.size() > 0 && osList.get(0).family.equals(Os.WINXP.family)) {
                res = null;
                continue;
            }
            if (unix && (osList.contains(Os.LINUX) || osList.contains(Os.MACOSX))) {
                res = cpu == Cpu.X86? "x86": cpu.name;
            }

            if (res != null) {
                // take the first one
                break;
            }
        }
        return res;
    }

    /**
     * Returns the absolute path of "<output location>/machine", quoted when it contains a space;
     * this reads the options map without a null check.
     */
    private String getMbsRoot() {
        String home = new File((String)options.get("target.image.output.location")
            + '/' + "machine").getAbsolutePath();
        if (home.indexOf(' ') != -1) {
            home = '\"' + home + '\"';
        }
        return home;
    }
}

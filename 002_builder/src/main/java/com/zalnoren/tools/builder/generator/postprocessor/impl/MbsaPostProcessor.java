/*
 * Rewrites files of the mBSA package during image generation. Two properties files get computed
 * values for selected keys, and four start/stop scripts get a PROCESSOR line (plus extra
 * environment lines for emulator images) inserted after their first line. initialize must run
 * first: it stores the image and installation, fills the supported CPU and OS lists from the
 * package's non-excluded native libraries, and reads the emulator option, and every later step
 * reads these fields. isSupported selects files by bare file name, and modify dispatches on that
 * same name, throwing for anything else.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Nativelib;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractMemCachePostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MbsaPostProcessor extends AbstractMemCachePostProcessor {
	private static final String MBSA_PKG_ID = "com.zalnoren.mbs.mbsa";
	public static final String MBSA_EXECUTABLE_HEADER = "mbsae";
	private static final String PROPERTIES_FILE = "mbsap.mbsmanager.prs";
	private static final String WORK_DIR_PROP = "mbs.manager.rtc.1.working_dir";
	private static final String WORK_DIR_BASE_UX = "../../machine/bin/vms";
	private static final String WORK_DIR_BASE_WIN = "..\\..\\machine\\bin\\vms";
	private static final String UPDATE_JVM_DIR_PROP = "mbs.manager.update.jvm.dir";
	private static final String REL_JRE = "../../jvms";
	private static final String TCPTRANSPORT_NOREUSE = "TCPTRANSPORT_NOREUSE";
	/**
	 * Script names checked by both isSupported and modify; the list is wrapped as unmodifiable
	 * because it is a shared static.
	 */
	private static final List<String> MBSA_SCRIPT_FILES;
	static {
		List<String> files = Arrays.asList("mbsa_start.sh", "mbsa_stop.sh", "mbsa_start.bat", "mbsa_stop.bat");
		MBSA_SCRIPT_FILES = Collections.unmodifiableList(files);
	}
	private static final String MBSAL_CORE_PRS = "mbsal.core.prs";
	private static final String PLUGINS_DIR_PROPERTY = "core.plugins.dir";
	private static final String PLUGINS_DIR_PREFIX_OS = "../../lib/mbsa/runtimes/";
	/**
	 * Has one more "../" than the OS prefix; it is used when the core properties file sits under a
	 * "java" directory inside mbsa.
	 */
	private static final String PLUGINS_DIR_PREFIX_JAVA = "../../../lib/mbsa/runtimes/";
	private static final String PLUGINS_DIR_SUFFIX = "plugins";

	private ImageDescription image;
	private List<Cpu> supportedCpus;
	private List<Os> supportedOses;
	private InstallationData install;
	private boolean emulator;

	@Override
	public void initialize(InstallationData install, List<PackageData> packages, ImageDescription image,
			Map<String, Object> options) throws PostProcessorException {
		this.image = image;
		// This throws when the installation lacks the mBSA package, so initialize then fails with
		// only image set.
		initSupportedPlatformData(install);
		this.install = install;

		// Only a Boolean TRUE enables emulator mode; a null map, a missing key or the string
		// "true" leaves it false.
		this.emulator = options != null && Boolean.TRUE.equals(options.get("generate.emulator.image"));
	}

	@Override
	public boolean isSupported(File file, String entryName) {
		// For archive entries only the last path segment of entryName is compared, so a matching
		// name at any depth is accepted.
		String name = (entryName == null) ? file.getName() : extractFileName(entryName);
		if (PROPERTIES_FILE.equals(name) || MBSA_SCRIPT_FILES.contains(name) || MBSAL_CORE_PRS.equals(name)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSupported(PackageData pd) {
		return MBSA_PKG_ID.equals(pd.getId());
	}

	@Override
	protected void modify(File file, String entryName, InputStream in, OutputStream out) throws IOException,
			PostProcessorException {
		String name = (entryName == null) ? file.getName() : extractFileName(entryName);
		if (PROPERTIES_FILE.equals(name) || MBSAL_CORE_PRS.equals(name)) {
			modifyPropsFiles(file, name, in, out);
		} else if (MBSA_SCRIPT_FILES.contains(name)) {
			// The .bat suffix selects Windows syntax ("set NAME=value") over shell assignments.
			modifyMbsaScript(in, out, name.endsWith(".bat"));
		} else {
			throw new PostProcessorException("Unsupported file: " + file);
		}
	}

	private void modifyMbsaScript(InputStream in, OutputStream out, boolean windows) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		OutputStreamWriter writer = new OutputStreamWriter(out);
		// The first line is copied before the inserted lines so a header such as a shebang stays
		// first; empty input still yields one newline followed by the inserted lines.
		String line = br.readLine();
		if (line != null) {
			writer.write(line);
		}
		writer.write('\n');
		String processor = FwScriptsPostProcessor.getProcessor(image, install, !windows);
		if (processor != null) {
			// A processor path containing a space is quoted, e.g. C:\My Cpu becomes "C:\My Cpu".
			if (processor.indexOf(' ') != -1) {
				processor = '"' + processor + '"';
			}
			writer.write((windows ? "set " : "") + "PROCESSOR" + '=' + processor);
			writer.write('\n');
		}
		// Windows scripts also get MBSA_INHERIT_CONSOLE, while shell scripts export the variable
		// so child processes see it.
		if (emulator) {
			if (windows) {
				writer.write("set " + TCPTRANSPORT_NOREUSE + "=1");
				writer.write('\n');
				writer.write("set MBSA_INHERIT_CONSOLE=1");
			} else {
				writer.write("export " + TCPTRANSPORT_NOREUSE + "=1");
			}
			writer.write('\n');
		}
		while ((line = br.readLine()) != null){
			writer.write(line);
			writer.write('\n');
		}
		// Flushing rather than closing leaves out open for the caller.
		writer.flush();

	}

	private void modifyPropsFiles(File file, String name, InputStream in, OutputStream out) throws IOException,
			PostProcessorException {
		// determine the OS
		String osName = file.getParentFile().getName();
		// The OS comes from the name of the file's parent directory, and any name Os.getOs does
		// not recognise aborts the file.
		Os os = Os.getOs(osName);
		if (os == null) {
			throw new PostProcessorException("Properties file for unknown OS: " + file);
		}

		// read values
		List<String> properties = getProperties((name == null) ? file.getName() : name);

		// modify
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		OutputStreamWriter writer = new OutputStreamWriter(out);
		String line = null;
		while ((line = br.readLine()) != null) {
			String key = null;
			// Any line containing a key anywhere, commented lines included, is replaced whole by
			// key=value; when getValue returns null the line is dropped and only its newline
			// remains.
			if ((key = getKey(line, properties)) == null) {
				writer.write(line);
			} else {
				String value = getValue(file, (name == null) ? file.getName() : name, key, os);
				if (value != null) {
					writer.write(key + '=' + value);
				}
			}
			writer.write('\n');
		}
		writer.flush();
	}

	/**
	 * Plain substring match, and the first key in list order wins.
	 */
	private static String getKey(String line, List<String> props) {
		for (String prop : props) {
			if (line.contains(prop)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * The main properties file gets two keys; every other name, which modify limits to the core
	 * properties file, gets only the plugins key.
	 */
	private static List<String> getProperties(String name) {
		List<String> res = new ArrayList<String>();
		if (PROPERTIES_FILE.equals(name)) {
			res.add(WORK_DIR_PROP);
			res.add(UPDATE_JVM_DIR_PROP);
		} else {
			res.add(PLUGINS_DIR_PROPERTY);
		}
		return res;
	}

	private String getValue(File file, String name, String key, Os os) {
		if (PROPERTIES_FILE.equals(name)) {
			if (WORK_DIR_PROP.equals(key)) {
				return getWorkDir(os);
			} else {/* UPDATE_JVM */
				// A dummy file is placed inside the work directory for getVmHome, and the boolean
				// is true for every OS outside the WIN2K family; a null home is written as an
				// empty value.
				String vmHome = FwScriptsPostProcessor.getVmHome(new File(getWorkDir(os) + "/dummy"),
						!Os.WIN2K.family.equals(os.family), image, emulator, REL_JRE);
				if (vmHome == null) {
					vmHome = "";
				}
				return vmHome;
			}
		} else {
			String prefix = PLUGINS_DIR_PREFIX_OS;
			File tmp = file;
			// Walks up the parents until a directory named mbsa; meeting a "java" directory first
			// switches to the embedded JVM prefix.
			while (!tmp.getName().equals("mbsa")) {
				tmp = tmp.getParentFile();
				if (tmp.getName().equals("java")) {
					// embedded JVM
					prefix = PLUGINS_DIR_PREFIX_JAVA;
					break;
				}
			}
			boolean unix = (os == Os.LINUX || os == Os.MACOSX);
			String proc = FwScriptsPostProcessor.getProcessor(image, install, unix);
			// Builds prefix + lower-cased OS name (or "win32" for the Windows family) + '/' +
			// processor + "/plugins"; for any other OS it returns null, so the line is dropped.
			return (unix || "Windows".equals(os.family)) ? prefix + (unix ? os.name.toLowerCase() : "win32") + '/'
					+ proc + '/' + PLUGINS_DIR_SUFFIX : null;
		}
	}

	private String getWorkDir(Os os) {
		String jreId = null;
		VMComponent custom = null;

		// A script component id overrides a matching VM, which in turn overrides an external JRE's
		// reference; among VMs the last matching platform wins.
		for (VMComponent jre : image.getComponents(VMComponent.class)) {
			if (Boolean.TRUE.equals(jre.getAttribute("com.zalnoren.tools.builder.externalJre"))) {
				// external JRE
				custom = jre;
				continue;
			}
			VMModelImpl myImpl = new VMModelImpl(jre);
			if (myImpl.getPlatforms() != null) {
				for (PlatformModelImpl pm : myImpl.getPlatforms()) {
					if (matches(pm, os)) {
						jreId = myImpl.getScriptReferenceId();
					}
				}
			}
		}

		if (jreId == null && custom != null) {
			// The external JRE is used only when no other VM matched, and if several exist the
			// last one seen is used.
			jreId = (String) custom.getAttribute("com.zalnoren.tools.builder.scriptReference");
		}

		// if at least one script is present, use the name of it to point
		// mbsa to the correct scripts
		List<ScriptComponent> scripts = image.getComponents(ScriptComponent.class);
		if (scripts.size() != 0) {
			jreId = scripts.get(0).getId();
		}

		if (jreId != null) {
			// LINUX and MACOSX get forward slashes, e.g. "../../machine/bin/vms/<id>"; every other
			// OS gets the backslash form.
			if (os == Os.LINUX || os == Os.MACOSX) {
				jreId = WORK_DIR_BASE_UX + '/' + jreId;
			} else {
				jreId = WORK_DIR_BASE_WIN + '\\' + jreId;
			}
		}
		if (jreId == null) {
			// Only a warning is logged; the null result makes getValue's work directory line
			// disappear.
			BuilderPlugin.warning("Failed to generate work dir for mBSA", null);
		}
		return jreId;
	}

	private boolean matches(PlatformModelImpl pm, Os os) {
		// The platform's CPU must be one the package's native libraries support, and its OS list
		// must contain the OS.
		if (supportedCpus.contains(pm.getCpu()) && (pm.getOsList() != null) && pm.getOsList().contains(os)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds duplicate-free lists; with no native libraries both stay empty, so matches is never
	 * true and the work directory comes from the external JRE or a script.
	 */
	private void initSupportedPlatformData(InstallationData install) throws PostProcessorException {
		this.supportedCpus = new ArrayList<Cpu>();
		this.supportedOses = new ArrayList<Os>();
		PackageData mbsa = install.getPackage(MBSA_PKG_ID);
		if (mbsa == null) {
			throw new PostProcessorException("Package mBSA is not included in runtime");
		}
		if (mbsa.getNativelibs() == null) {
			return;
		}
		for (Nativelib nlib : mbsa.getNativelibs()) {
			if (nlib.isExcluded()) {
				// skip excluded nativelibs
				continue;
			}
			List<PlatformModelImpl> platforms = nlib.getPlatforms();
			if (platforms == null) {
				continue;
			}
			for (PlatformModelImpl pm : platforms) {
				if (pm.getOsList() != null) {
					for (Os os : pm.getOsList()) {
						if (!supportedOses.contains(os)) {
							supportedOses.add(os);
						}
					}
				}
				if (pm.getCpu() != null) {
					// COMMON and EMULATOR CPUs are not recorded, so they never make a VM platform
					// match, though their OSes were already added above.
					if (pm.getCpu() == Cpu.COMMON || pm.getCpu() == Cpu.EMULATOR) {
						continue;
					} else {
						if (!supportedCpus.contains(pm.getCpu())) {
							supportedCpus.add(pm.getCpu());
						}
					}
				}
			}
		}
	}

}

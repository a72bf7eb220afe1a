package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;
import com.zalnoren.tools.builder.model.VMModel;
import com.zalnoren.tools.builder.spi.ComponentBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * VM component whose platforms are kept as a list and also as attributes "generator.platform0" to
 * "generator.platformN". Each attribute has the form "os1,os2;cpu;endianness".
 */
public final class VMModelImpl extends ComponentBase implements VMModel {
	public static final String SCRIPT_DIR_ATTRIBUTE = "com.zalnoren.tools.builder.jvmComponent.scriptDir"; //$NON-NLS-1$
	public static final String PROFILE_ATTRIBUTE = "com.zalnoren.tools.builder.jvmComponent.profile"; //$NON-NLS-1$
	public static final String PLATFORM_ATTRIBUTE_PREFIX = "generator.platform"; //$NON-NLS-1$
	public static final String SERIALIZER_SEP = ";"; //$NON-NLS-1$

	private List<PlatformModelImpl> platforms;

	public VMModelImpl(ComponentBase element, String location) {
		super(element, location);
		initializePlatforms(element);
	}

	public VMModelImpl(ComponentBase element) {
		super(element);
		initializePlatforms(element);
	}

	public VMModelImpl(VMComponent component, String location) {
		super(component, location);
		initializePlatforms(component);
	}

	public VMModelImpl(VMComponent component) {
		super(component);
		initializePlatforms(component);
	}

	public VMModelImpl(String location) {
		super("com.zalnoren.tools.builder.jvmComponent", location); //$NON-NLS-1$
	}

	/**
	 * A VMModelImpl source gives a new list holding the same PlatformModelImpl objects. Any other
	 * source is parsed only if "generator.platform0" exists. Otherwise platforms stays null, which
	 * isCompatible treats as "all platforms".
	 */
	private void initializePlatforms(Component source) {
		if (source instanceof VMModelImpl) {
			VMModelImpl sourceVmModel = (VMModelImpl) source;
			if (sourceVmModel.platforms != null) {
				platforms = new ArrayList<PlatformModelImpl>(sourceVmModel.platforms);
			} else {
				platforms = new ArrayList<PlatformModelImpl>();
			}
		} else {
			Map<String, Object> attributes = source.getAttributes();
			if (attributes.containsKey(PLATFORM_ATTRIBUTE_PREFIX + 0)) { // Has platform data?
				platforms = new ArrayList<PlatformModelImpl>();

				// Keys are read in map order, not by index. setPlatforms then rewrites the
				// attributes by list position.
				for (String key : attributes.keySet()) {
					if (key.startsWith(PLATFORM_ATTRIBUTE_PREFIX)) {
						PlatformModelImpl platform = deserializePlatform((String) attributes.get(key));

						if (platform != null) {
							platforms.add(platform);
						}
					}
				}

				setPlatforms(platforms);
			}
		}
	}

	public List<String> getEEProfiles() {
		return (List<String>) getAttribute("com.zalnoren.tools.builder.eeProfiles"); //$NON-NLS-1$
	}

	/**
	 * Gets the image description containing this model.
	 * 
	 * @return the image description containing this one.
	 */
	public ImageDescription getImageDescription() {
		return (ImageDescription) getParent();
	}

	public String getName() {
		return (String) getAttribute("com.zalnoren.tools.builder.nameAttribute"); //$NON-NLS-1$
	}

	public String getScriptReferenceId() {
		return (String) getAttribute("com.zalnoren.tools.builder.scriptReference"); //$NON-NLS-1$
	}

	public String constructName() {
		StringBuilder res = new StringBuilder();

		// The script reference attribute must be set, or toUpperCase throws. For example, "jvm",
		// version "1.4" and profile "P" give "JVM 1.4 P / <first platform name>".
		res.append(((String) getAttributes().get("com.zalnoren.tools.builder.scriptReference")).toUpperCase()); //$NON-NLS-1$

		String tmp = (String) getAttribute("com.zalnoren.tools.builder.versionAttribute"); //$NON-NLS-1$
		if (tmp != null) {
			res.append(' ').append(tmp);
		}

		tmp = (String) getAttribute(PROFILE_ATTRIBUTE);
		if (tmp != null) {
			res.append(' ').append(tmp);
		}

		if (platforms != null && platforms.size() > 0) {
			res.append(' ').append('/').append(' ').append(platforms.get(0).getName());
		}

		return res.toString();
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.getAttributes().hashCode();
		// Includes the location and attributes, as equals compares location and attributes.
		// setPlatforms mirrors the list into attributes.
		result = prime * result + ((getLocation() == null) ? 0 : getLocation().hashCode());
		return result;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof VMModelImpl)) {
			return false;
		}

		VMModelImpl other = (VMModelImpl) o;

		if (this.getLocation() == null) {
			if (other.getLocation() != null) {
				return false;
			}
		} else if (!this.getLocation().equals(other.getLocation())) {
			return false;
		}

		if (!this.getAttributes().equals(other.getAttributes())) {
			return false;
		}

		return true;
	}

	public String toString() {
		return '[' + this.getClass().getName() + ']' + this.getAttributes().toString();
	}

	/**
	 * Sets the platforms for the current jvm.
	 * 
	 * @param platforms
	 *            the platforms for the current jvm
	 */
	public void setPlatforms(List<PlatformModelImpl> platforms) {
		// Keeps the caller's list without copying it. A null list throws at size().
		this.platforms = platforms;

		for (int i = 0; i < platforms.size(); i++) {
			PlatformModelImpl pm = platforms.get(i);
			StringBuilder prop = new StringBuilder();

			if (pm.getOsList() != null && !pm.getOsList().isEmpty()) {
				for (Os os : pm.getOsList()) {
					prop.append(os.name);
					prop.append(',');
				}
				prop.deleteCharAt(prop.length() - 1);
			}

			// Both separators are always written, so the three fields keep their positions. OSes a
			// and b with no CPU and endianness e give "a,b;;e".
			prop.append(VMModelImpl.SERIALIZER_SEP);

			if (pm.getCpu() != null) {
				prop.append(pm.getCpu().name);
			}

			prop.append(VMModelImpl.SERIALIZER_SEP);

			if (pm.getEndiannes() != null) {
				prop.append(pm.getEndiannes());
			}

			setAttribute(PLATFORM_ATTRIBUTE_PREFIX + i, prop.toString());
		}
		// Attributes of platforms past the end of the list are removed.
		for (int i = platforms.size(); getAttribute(PLATFORM_ATTRIBUTE_PREFIX + i) != null; i++) {
			removeAttribute(PLATFORM_ATTRIBUTE_PREFIX + i);
		}
	}

	/**
	 * Gets the platforms for this jvm.
	 * 
	 * @return the jvm's platforms
	 */
	public List<PlatformModelImpl> getPlatforms() {
		return platforms;
	}

	/**
	 * Checks if the <code>platform</code> is compatible with the <code>vm</code>.
	 * <p>
	 * A jvm component is compatible with a platform component if any of the jvm's platforms matches the platform component.
	 * <p>
	 * A jvm component without platforms is compatible with all platform components.
	 * 
	 * @return <code>true</code> if the platforms are compatible; <code>false</code> otherwise
	 */
	public static boolean isCompatible(VMComponent vm, PlatformComponent platform) {
		// A foreign VM component is converted first so its platform attributes are parsed.
		if (!(vm instanceof VMModelImpl)) {
			vm = new VMModelImpl(vm);
		}
		VMModelImpl model = (VMModelImpl) vm;
		if (model.platforms != null && model.platforms.size() != 0) {
			boolean res = false;
			for (PlatformModelImpl pModel : model.platforms) {
				res |= pModel.matches(platform);
			}
			return res;
		}
		return true;
	}

	/**
	 * Returns the platform dependent directory name of the vm's jre.
	 * 
	 * @param cmp
	 *            the VM component
	 * @return the platform dependent directory name of the vm's jre
	 */
	public static String getJreDirName(VMComponent cmp) {
		// For example, reference "r", version "1", profile "p", a null CPU and a first OS of
		// family f give "r_1_p_<Cpu.COMMON>_f". Only the first platform and its first OS are used.
		if (!(cmp instanceof VMModelImpl)) {
			cmp = new VMModelImpl(cmp);
		}

		VMModelImpl model = (VMModelImpl) cmp;
		StringBuilder sb = new StringBuilder();
		sb.append((Object) cmp.getAttribute("com.zalnoren.tools.builder.scriptReference")); //$NON-NLS-1$

		if (cmp.getAttribute("com.zalnoren.tools.builder.versionAttribute") != null) { //$NON-NLS-1$
			sb.append('_').append((Object) cmp.getAttribute("com.zalnoren.tools.builder.versionAttribute")); //$NON-NLS-1$
		}

		if (cmp.getAttribute(VMModelImpl.PROFILE_ATTRIBUTE) != null) {
			sb.append('_').append((Object) cmp.getAttribute(VMModelImpl.PROFILE_ATTRIBUTE));
		}

		if (model.platforms != null && model.platforms.size() > 0) {
			PlatformModelImpl pm = model.platforms.get(0);
			sb.append('_').append(pm.getCpu() == null ? Cpu.COMMON : pm.getCpu());
			if (pm.getOsList() != null && pm.getOsList().size() > 0) {
				sb.append('_').append(pm.getOsList().get(0).family);
			}
		}

		return sb.toString();
	}

	private static PlatformModelImpl deserializePlatform(String platform) {
		// split drops trailing empty fields. "a;;" gives one field, and only a string made solely
		// of separators, such as ";;", gives none.
		String arr[] = platform.split(VMModelImpl.SERIALIZER_SEP);

		if (arr.length == 0) {
			BuilderPlugin.warning("Incorrect platform string: " + platform, null); //$NON-NLS-1$
			return null;
		}

		// Deserialize raw strings
		List<Os> osList = null;

		// An empty OS field leaves the list null, meaning any OS.
		if (arr[0].length() != 0) {
			String[] entries = arr[0].split(","); //$NON-NLS-1$
			osList = new ArrayList<Os>();

			for (String entry : entries) {
				osList.add(Os.getOs(entry));
			}

			// These eight classic versions act as the marker that triggers the expansion below.
			// Each newer entry is added only if it is missing.
			List<Os> winOs = Arrays.asList(new Os[] { Os.WIN2003, Os.WIN2K, Os.WIN7, Os.WIN95, Os.WINNT, Os.WINVISTA, Os.WINXP, Os.WIN98 });

			if (osList.containsAll(winOs)) {
				// A list naming all the classic Windows versions also gets the newer Windows entries.
				if (!osList.contains(Os.WIN8)) {
					osList.add(Os.WIN8);
				}
				if (!osList.contains(Os.WIN_NT_UNKNOWN)) {
					osList.add(Os.WIN_NT_UNKNOWN);
				}
				if (!osList.contains(Os.WINMOBILE)) {
					osList.add(Os.WINMOBILE);
				}
				if (!osList.contains(Os.WIN2012)) {
					osList.add(Os.WIN2012);
				}
			}
		}

		// With one field the CPU defaults to Cpu.COMMON. Endianness is read only when all three
		// fields survive the split.
		Cpu cpu = arr.length > 1 ? Cpu.getCpu(arr[1]) : Cpu.COMMON;
		String end = arr.length == 3 ? arr[2] : null;

		return PlatformModelFactory.getModel(osList, cpu, end);
	}
}

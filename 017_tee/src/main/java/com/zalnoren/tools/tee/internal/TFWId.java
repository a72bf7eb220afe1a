package com.zalnoren.tools.tee.internal;

import org.osgi.framework.Version;

/**
 * Identifies a testing framework by name and version, as read from TFW-Name and TFW-Version. Both
 * parts are required. equals compares them as exact strings, so "4.11" and "4.11.0" are different
 * ids even though isCompatible treats them as compatible.
 */
public class TFWId {
    private final String tfwName;
    private final String tfwVersion;

    public static final TFWId JUNIT_3 = new TFWId(TEEConstants.JUNIT_TFW_NAME,
            TEEConstants.JUNIT3_TFW_VERSION);

    public static final TFWId JUNIT_4 = new TFWId(TEEConstants.JUNIT_TFW_NAME,
            TEEConstants.JUNIT4_TFW_VERSION);

    public static final TFWId ASSERTION = new TFWId(
            TEEConstants.ASSERTION_TFW_NAME, TEEConstants.ASSERTION_TFW_VERSION);

    public static final TFWId OSGI42 = new TFWId(TEEConstants.OSGI42_REF_TFW_NAME,
            TEEConstants.OSGI42_REF_TFW_VERSION);

    public TFWId(final String tfwName, final String tfwVersion) {
        if (tfwName == null) {
            throw new NullPointerException("tfwName"); //$NON-NLS-1$
        }
        if (tfwVersion == null) {
            throw new NullPointerException("tfwVersion"); //$NON-NLS-1$
        }
        this.tfwName = tfwName;
        this.tfwVersion = tfwVersion;
    }

    public String getTFWName() {
        return this.tfwName;
    }

    public String getTFWVersion() {
        return this.tfwVersion;
    }

    public int hashCode() {
        // XOR of the two field hashes, consistent with equals because both use the same two
        // fields.
        return this.tfwName.hashCode() ^ this.tfwVersion.hashCode();
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TFWId)) {
            return false;
        }
        TFWId other = (TFWId) o;
        if (tfwName.equals(other.tfwName) && tfwVersion.equals(other.tfwVersion)) {
            return true;
        }
        return false;
    }

    /**
     * Check if this TFW is compatible with another TFW. The TFWs are compatible
     * if the have the same name and compatible versions. The compatible version
     * are if they have the same major version.
     *
     * @param other Another TFW to check with this.
     * @return <code>true</code> if the two TFWs are compatible and
     * <code>false</code> if they are not.
     */
    public boolean isCompatible(final TFWId other) {
        if (other == null) {
            return false;
        } else if (!this.tfwName.equals(other.tfwName)) {
            return false;
        }
        try {
            // Only the major number matters: "4.11" and "4.12" are compatible, while "3.8.2" and
            // "4.11" are not. A version string that Version cannot parse makes the result false.
            final Version ver = new Version(this.tfwVersion);
            final Version otherVer = new Version(other.tfwVersion);
            if (ver.getMajor() == otherVer.getMajor()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}

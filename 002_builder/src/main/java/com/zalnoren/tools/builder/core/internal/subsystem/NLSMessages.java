package com.zalnoren.tools.builder.core.internal.subsystem;

import org.eclipse.osgi.util.NLS;

/** Simplifies the locating of the proper messages and error messages. */
public final class NLSMessages extends NLS {	
    /** Subsystem model properties error messages. */
    public static String SubsystemUtil_IncorrectVersion;
    /** Subsystem model properties error messages. */
    public static String SubsystemDescriptionModel_ErrSerialize;
    /** Subsystem model properties error messages. */
    public static String SubsystemDescriptionModel_ErrSwap;
    /** Subsystem model properties error messages. */
    public static String SubsystemDescriptionModel_ErrDeserialize;
    /** Subsystem model properties error messages. */
    public static String SubsystemDescriptionModel_ErrReadOnly;
    /** Subsystem model properties error messages. */
    public static String SubsystemDescriptionModel_ErrReload;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_ErrCantWrite;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_ErrParsePath;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_ErrExternalBundles;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_GenImage;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_ErrDepLoop;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_BuildErrors;
    /** Subsystem builder properties error messages. */
    public static String SubsystemExporter_ErrFileNotExists;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrDupHeader;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrNameNotAllow;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrSpaceMissing;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidChars;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrColonMissing;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_NoMainSection;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidHeaderValue;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrStartOrder;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidAttrVal;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ValidateHeader;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrIllegalVal;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrVersionRange;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrFeatureDepts;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidDirVal;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrNotSupportedScoped;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrAppExport;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrSymName;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrHeaderMismatch;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrHeaderMissing;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrJavaPrefix;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidManVer;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrInvalidDepManVer;
    /** Subsystem manifest verifier properties error messages. */
    public static String SubsystemManifestVerifier_ErrEmptyLine;
    /** Abstract subsytem model error messages. */
    public static String AbstractSubsystemModel_ErrLocMotNull;    
    /** Subsystem bundle processor error messages. */
    public static String SubsystemBundleProcessor_ErrParseLoc;    
    
    /** The properties file name with messages and error messages. */
	private static final String BUNDLE_NAME = "com.zalnoren.tools.builder.core.internal.subsystem.messages"; //$NON-NLS-1$

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
    }
}

/*
 * Keeps an editable model of a provisioning descriptor and its two companion descriptors, a tgt
 * file and an mprm file, each held as an XmlDocument tree. Loading starts in a constructor with
 * loadProv, which calls loadClientBundle for each client-bundle element. That step then loads the
 * tgt or mprm file named by the descriptor-file element and collects descriptions, icons, vendor
 * data, requirements, properties and bundles into the fields. Every setter and every add, edit or
 * remove method updates both the field and the matching XML element, so save only serialises the
 * three trees and writes them into the project. The tgt path in fileTgt is shared between the
 * provisioning and mprm documents and must agree across them. List edits go to the main client
 * bundle, which is the one whose descriptor-file has the tgt mime type.
 */
package com.zalnoren.tools.par.model;

import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.internal.core.util.CoreUtility;

/**
 * PAR model.
 */
public final class ParModel implements IParModel {

	/**
	 * Element names for a client-bundle entry in the provisioning descriptor. The loaders and the
	 * XML-mirroring setters both use these constants, so a tag name only has to change here.
	 */
	private static final String	XML_CLIENT_BUNDLE	= "client-bundle";							//$NON-NLS-1$
	private static final String	XML_CONTENT_ID		= "content-id";								//$NON-NLS-1$
	private static final String	XML_VERSION			= "version";								//$NON-NLS-1$
	private static final String	XML_BUNDLE_TYPE		= "bundle-type";							//$NON-NLS-1$

	/**
	 * Value that the bundle-type of every client-bundle must hold. loadClientBundle passes it as
	 * the expected value, so any other text makes loading fail.
	 */
	private static final String	XML_APPLICATION		= "APPLICATION";							//$NON-NLS-1$
	private static final String	XML_DESCRIPTOR_FILE	= "descriptor-file";						//$NON-NLS-1$
	private static final String	XML_MIME_TYPE		= "mime-type";								//$NON-NLS-1$
	// services
	private static final String	XML_TGT_DESCRIPTOR	= "application/x-tgt-descriptor";			//$NON-NLS-1$
	/**
	 * Together with the tgt descriptor type above, these are the only two descriptor-file mime
	 * types loadClientBundle accepts. The tgt one also identifies the main client bundle in
	 * getMainClientBundle.
	 */
	private static final String	XML_MPRM_DESCRIPTOR	= "mprm/service-descriptor";				//$NON-NLS-1$

	// user descriptions
	private static final String	XML_USER_DESCR		= "user-descriptions";						//$NON-NLS-1$
	/**
	 * Children of the optional user-descriptions element. When that element exists, display-name
	 * and description are both required, while icons may be absent.
	 */
	private static final String	XML_DISPLAY_NAME	= "display-name";							//$NON-NLS-1$
	private static final String	XML_DESCRIPTION		= "description";							//$NON-NLS-1$
	private static final String	XML_ICON			= "icon";									//$NON-NLS-1$
	private static final String	XML_PREVIEW			= "preview";								//$NON-NLS-1$

	// vendor info
	private static final String	XML_VENDOR			= "vendor-info";							//$NON-NLS-1$
	/**
	 * Children of the optional vendor-info element. All three are required once vendor-info is
	 * present, and each vendor setter creates its own child on demand.
	 */
	private static final String	XML_VENDOR_NAME		= "vendor-name";							//$NON-NLS-1$
	private static final String	XML_VENDOR_URL		= "vendor-url";								//$NON-NLS-1$
	private static final String	XML_VENDOR_DESCR	= "vendor-description";						//$NON-NLS-1$

	// copyright
	private static final String	XML_COPYRIGHT		= "copyright";								//$NON-NLS-1$
	private static final String	XML_COPYRIGHT_URI	= "uri";									//$NON-NLS-1$

	// device requirements
	private static final String	XML_DEV_REQ			= "device-requirement";						//$NON-NLS-1$
	// catalog properties
	private static final String	XML_CAT_PROP		= "catalog-property";						//$NON-NLS-1$

	/**
	 * Child names inside each device-requirement and catalog-property entry. Loading requires
	 * both, and the find methods match an entry only when both texts equal the pair's.
	 */
	private static final String	XML_REQ_NAME		= "requirement-name";						//$NON-NLS-1$
	private static final String	XML_REQ_VALUE		= "requirement-value";						//$NON-NLS-1$
	private static final String	XML_PROP_NAME		= "property-name";							//$NON-NLS-1$
	private static final String	XML_PROP_VALUE		= "property-value";							//$NON-NLS-1$

	// tgt resource
	private static final String	XML_TGT_NAME		= "name";									//$NON-NLS-1$
	/**
	 * The tgt root must carry both the name and the version attribute. setVersion rewrites the
	 * version attribute alongside the client-bundle versions.
	 */
	private static final String	XML_TGT_VERSION		= "version";								//$NON-NLS-1$
	private static final String	XML_TGT_RESOURCE	= "resource";								//$NON-NLS-1$
	private static final String	XML_TGT_HREF		= "href";									//$NON-NLS-1$
	/**
	 * Only tgt resource elements with this mime type are accepted. Their href becomes the location
	 * of a services bundle.
	 */
	private static final String	XML_TGT_BUNDLE		= "application/x-osgi-bundle";				//$NON-NLS-1$

	/**
	 * The mprm layout is a variant whose id points at the tgt path, plus an optional bundles
	 * element holding bundle (name, order) and bundle-ref (content-Id) entries.
	 */
	private static final String	XML_MPRM_VARIANT	= "variant";								//$NON-NLS-1$
	private static final String	XML_MPRM_ID			= "id";										//$NON-NLS-1$
	private static final String	XML_MPRM_BUNDLES	= "bundles";								//$NON-NLS-1$
	private static final String	XML_MPRM_BUNDLE		= "bundle";									//$NON-NLS-1$
	private static final String	XML_MPRM_NAME		= "name";									//$NON-NLS-1$
	private static final String	XML_MPRM_ORDER		= "order";									//$NON-NLS-1$
	private static final String	XML_MPRM_BUNDLE_REF	= "bundle-ref";								//$NON-NLS-1$
	/**
	 * This name has a capital I, unlike the provisioning content-id constant. XmlDocument lookups
	 * compare names as exact strings, so the two are not interchangeable.
	 */
	private static final String	XML_MPRM_CONTENT_ID	= "content-Id";								//$NON-NLS-1$

	/**
	 * Returned by getContentId in place of null, and the starting value of the three vendor
	 * fields.
	 */
	private static final String	EMPTY_STRING		= "";										//$NON-NLS-1$

	// TMPL_PROV:
	// [0] - project name (descriptors /META-INF/<name>.tgt and /META-INF/<name>.mprm)
	private static final String	TMPL_PROV			= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"						//$NON-NLS-1$
														+ "<provisioning-archive xmlns=\"http://java.sun.com/xml/ns/j2ee-cp\"" 	//$NON-NLS-1$
														+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" 			//$NON-NLS-1$
														+ " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee-cp Provisioning_1_0.xsd\">"	//$NON-NLS-1$
														+ "<client-bundle>"													//$NON-NLS-1$
														+ "<content-id>%ID%</content-id>"									//$NON-NLS-1$
														+ "<version>%VERSION%</version>" + "<bundle-type>APPLICATION</bundle-type>"
														+ "<descriptor-file mime-type=\"application/x-tgt-descriptor\">/META-INF/{0}.tgt</descriptor-file>"
														+ "</client-bundle>" + "<client-bundle>"
														+ "<content-id>%ID%</content-id>"									//$NON-NLS-1$
														+ "<version>%VERSION%</version>"
														+ "<bundle-type>APPLICATION</bundle-type>"
														+ "<descriptor-file mime-type=\"mprm/service-descriptor\">/META-INF/{0}.mprm</descriptor-file>"	//$NON-NLS-1$
														+ "</client-bundle>" + "</provisioning-archive>";					//$NON-NLS-1$

	// TMPL_TGT:
	// [0] - service/bundle name
	private static final String	TMPL_TGT			= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"	//$NON-NLS-1$
														+ "<bundle-tgt-descriptor xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" //$NON-NLS-1$
														+ " xsi:noNamespaceSchemaLocation=\"http://www.ertico.com/3gt/public/spec/tgtbundle_1_3.xsd\"" //$NON-NLS-1$
														+ " name=\"{0}\" version=\"%VERSION%\">" + "</bundle-tgt-descriptor>"; //$NON-NLS-1$ //$NON-NLS-2$

	// TMPL_MPRM:
	// [0] - service name
	private static final String	TMPL_MPRM			= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
														+ "<service-mprm-descriptor>" + "<variant>"
														+ "<id>/META-INF/{0}.tgt</id>" + "</variant>"
														+ "</service-mprm-descriptor>";

	/**
	 * These lists mirror entries under the main client bundle. The index that addToList resolves
	 * is reused as the insertChild position, so the list and the XML children are built in step.
	 */
	private final ArrayList<NameValuePair>	deviceRequirements	= new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair>	catalogProperties	= new ArrayList<NameValuePair>();
	private final ArrayList<ParIcon>		icons				= new ArrayList<ParIcon>();
	private final ArrayList<ParIcon>		previews			= new ArrayList<ParIcon>();

	/**
	 * Holds both services bundles, which come from tgt resources, and par bundles, which come from
	 * mprm bundle-refs. Each bundle's position in this list is the number that syncOrder writes as
	 * its mprm order.
	 */
	private final ArrayList<ParBundle>		bundles				= new ArrayList<ParBundle>();

	/**
	 * The first client bundle loaded sets contentId, and every later one must carry the same
	 * content-id. A later client bundle's version simply overwrites this one, so the last one
	 * loaded wins.
	 */
	private String					contentId;
	private String					version;
	private String					displayName;
	private String					description;
	/**
	 * These stay empty unless a loaded client bundle has a vendor-info element.
	 */
	private String					vendorName			= EMPTY_STRING;	// required
	private String					vendorUrl			= EMPTY_STRING;	// required
	private String					vendorDescription	= EMPTY_STRING;	// required
	private String					copyright;
	private String					copyrightUri;

	/**
	 * The IFile constructor sets descriptor and project and leaves fileRoot null, and the File
	 * constructor does the reverse. The tgt and mprm loaders test project for null to choose
	 * between file-system and workspace access.
	 */
	private final IFile				descriptor;
	private final IProject			project;
	private final File				fileRoot;

	/**
	 * xmlProv is parsed in the constructor. xmlTgt and xmlMprm stay null until a client bundle
	 * loads them or getXmlTgt and getXmlMprm build them from their templates.
	 */
	private final XmlDocument		xmlProv;
	private XmlDocument				xmlTgt;
	private XmlDocument				xmlMprm;

	/**
	 * Paths loaded from descriptors have their leading slash stripped. If nothing was loaded,
	 * getTgtPath and getMprmPath fill in defaults that keep the slash. fileTgt can also be set by
	 * the mprm variant id.
	 */
	private String					fileTgt;
	private String					fileMprm;

	public ParModel(	final IFile aDescriptor)
						throws CoreException {

		descriptor = aDescriptor;
		project = descriptor.getProject();
		fileRoot = null;

		// A missing descriptor is replaced by TMPL_PROV with the project name substituted. Its two
		// client bundles then make loadClientBundle load META-INF/<name>.tgt and .mprm from the
		// project, or from their templates if those files are also missing.
		if (descriptor.exists()) {
			// Passing true asks the workspace to read the file even if it is out of sync with the
			// file system. loadProv closes the reader.
			final InputStream contents = descriptor.getContents(true);
			final Reader reader = new InputStreamReader(contents, Charset.forName("UTF-8")); //$NON-NLS-1$
			xmlProv = loadProv(reader);
		} else {
			xmlProv = loadProv(new StringReader(NLS.bind(TMPL_PROV, getName())));
		}
	}

	public ParModel(	final File aDescriptor)
						throws CoreException,
						IOException {

		descriptor = null;
		project = null;
		// The descriptor is assumed to sit one folder below the root. For example,
		// /x/app/META-INF/provisioning.xml gives /x/app, against which relative paths such as
		// META-INF/app.tgt are resolved.
		fileRoot = aDescriptor.getParentFile().getParentFile();
		final Reader reader = new InputStreamReader(new FileInputStream(aDescriptor),
				Charset.forName("UTF-8")); //$NON-NLS-1$
		xmlProv = loadProv(reader);
	}

	/**
	 * Used for template substitution and default paths, and reads the name from the workspace
	 * project.
	 */
	private String getName() {
		return project.getName();
	}

	/**
	 * Parses the root and then processes its client-bundle children in document order, which also
	 * loads the tgt and mprm files. An IOException is rethrown as a CoreException, and the reader
	 * is closed on every path, with close failures ignored.
	 */
	private XmlDocument loadProv(	final Reader aReader)
									throws CoreException {

		try {
			final XmlDocument root = XmlDocument.createReadRoot(aReader);
			for (final XmlDocument child : root.getChildren(XML_CLIENT_BUNDLE)) {
				loadClientBundle(child);
			}

			return root;
		} catch (final IOException ioex) {
			throw Activator.newCoreException(ioex.getMessage(), ioex);
		} finally {
			try {
				aReader.close();
			} catch (final IOException e) {
				// ignore
			}
		}
	}

	private void loadClientBundle(final XmlDocument aDocument) throws CoreException, IOException {
		// On the first client bundle contentId is null, so no comparison is made. On later ones, a
		// different content-id raises ParModel_ErrorData with the expected and found values.
		contentId = getChildData(aDocument, XML_CONTENT_ID, contentId);
		version = getChildData(aDocument, XML_VERSION);
		// Fails if bundle-type is missing or holds anything other than APPLICATION.
		getChildData(aDocument, XML_BUNDLE_TYPE, XML_APPLICATION); // required

		final XmlDocument dfileChild = getChild(aDocument, XML_DESCRIPTOR_FILE);
		final String mime = getString(dfileChild, XML_MIME_TYPE);
		// makeRelative turns /META-INF/app.tgt into META-INF/app.tgt. Both this path and the mprm
		// variant id are stripped this way before they are compared with fileTgt.
		String dfile = dfileChild.getTextData();
		dfile = makeRelative(dfile);

		if (mime.equals(XML_TGT_DESCRIPTOR)) {

			// fileTgt may already have been set by an mprm client bundle that came earlier in the
			// document, and both tgt paths must then be identical.
			if (fileTgt != null && !fileTgt.equals(dfile)) {
				throw Activator.newCoreException(
						NLS.bind(NLSMessages.ParModel_ErrorData, fileTgt, dfile), null);
			}

			fileTgt = dfile;
			xmlTgt = loadTgt(dfile);

		} else if (mime.equals(XML_MPRM_DESCRIPTOR)) {

			// Unlike the tgt path, the mprm path is not cross-checked, so a later mprm client
			// bundle replaces both the path and the tree.
			fileMprm = dfile;
			xmlMprm = loadMprm(dfile);

		} else {
			throw Activator.newCoreException(
					NLS.bind(NLSMessages.ParModel_ErrorUnknownMimeType, mime), null);
		}

		loadUserDescription(aDocument);
		loadPreview(aDocument);
		loadVendor(aDocument);
		loadCopyright(aDocument);
		loadDeviceRequirements(aDocument);
		loadCatalogProperties(aDocument);
	}

	private XmlDocument loadTgt(	final String aFileName)
									throws CoreException,
									IOException {

		final XmlDocument root;
		// With no project, the file must exist under fileRoot or FileInputStream throws. In the
		// workspace, a missing file falls back to the template with the project name.
		if (project == null) {
			final Reader reader = new InputStreamReader(new FileInputStream(new File(fileRoot,
					aFileName)), Charset.forName("UTF-8")); //$NON-NLS-1$
			root = loadTgt(reader);
		} else {
			final IFile file = project.getFile(aFileName);
			if (file.exists()) {
				final InputStream contents = file.getContents(true);
				final Reader reader = new InputStreamReader(contents, Charset.forName("UTF-8")); //$NON-NLS-1$
				root = loadTgt(reader);
			} else {
				root = loadTgt(new StringReader(NLS.bind(TMPL_TGT, getName())));
			}
		}

		return root;
	}

	private XmlDocument loadTgt(	final Reader aReader)
									throws CoreException {

		try {
			final XmlDocument root = XmlDocument.createReadRoot(aReader);
			// required attributes
			getString(root, XML_TGT_NAME);
			getString(root, XML_TGT_VERSION);

			for (final XmlDocument child : root.getChildren(XML_TGT_RESOURCE)) {
				loadResource(child);
			}

			return root;
		} finally {
			try {
				aReader.close();
			} catch (final IOException e) {
				// ignore
			}
		}
	}

	private void loadResource(	final XmlDocument aDocument)
								throws CoreException {

		// A resource whose mime type is not the OSGi bundle type aborts loading with
		// ParModel_ErrorUnknownMimeType.
		final String mime = getString(aDocument, XML_MIME_TYPE);
		if (mime.equals(XML_TGT_BUNDLE)) {
			final String href = getString(aDocument, XML_TGT_HREF);
			final ParBundle bundle = new ParBundle(href);
			addBundle0(bundle, -1);
		} else {
			throw Activator.newCoreException(NLS.bind(NLSMessages.ParModel_ErrorUnknownMimeType,
					mime), null);
		}
	}

	private XmlDocument loadMprm(	final String aFileName)
									throws CoreException,
									IOException {

		final XmlDocument root;
		// Uses the same access rules as loadTgt: a missing file fails outside the workspace, and
		// inside it the mprm template is used instead.
		if (project == null) {
			final Reader reader = new InputStreamReader(new FileInputStream(new File(fileRoot,
					aFileName)), Charset.forName("UTF-8")); //$NON-NLS-1$
			root = loadMprm(reader);
		} else {
			final IFile file = project.getFile(aFileName);
			if (file.exists()) {
				final InputStream contents = file.getContents(true);
				final Reader reader = new InputStreamReader(contents, Charset.forName("UTF-8")); //$NON-NLS-1$
				root = loadMprm(reader);
			} else {
				root = loadMprm(new StringReader(NLS.bind(TMPL_MPRM, getName())));
			}
		}

		return root;
	}

	private XmlDocument loadMprm(	final Reader aReader)
									throws CoreException {

		try {
			final XmlDocument root = XmlDocument.createReadRoot(aReader);
			// The variant element and its id child are required. The id, once stripped of its
			// leading slash, must match any fileTgt already set, and then it becomes fileTgt.
			final XmlDocument variantChild = getChild(root, XML_MPRM_VARIANT);
			String data = getChildData(variantChild, XML_MPRM_ID);
			data = makeRelative(data);

			if (fileTgt != null && !fileTgt.equals(data)) {
				throw Activator.newCoreException(
						NLS.bind(NLSMessages.ParModel_ErrorData, fileTgt, data), null);
			}

			fileTgt = data;

			final XmlDocument bundlesChild = variantChild.getChild(XML_MPRM_BUNDLES);
			if (bundlesChild != null) {
				// A bundle entry only sets the order of a bundle already in the list, one loaded
				// from tgt resources, and unknown names are skipped. Orders are therefore applied
				// only when the tgt client bundle comes before the mprm one in the provisioning
				// document.
				for (final XmlDocument child : bundlesChild.getChildren(XML_MPRM_BUNDLE)) {
					loadBundle(child);
				}

				for (final XmlDocument child : bundlesChild.getChildren(XML_MPRM_BUNDLE_REF)) {
					loadBundleRef(child);
				}

				// Uses ParBundle's own ordering. Sorting happens only when a bundles element
				// exists.
				Collections.sort(bundles);
			}

			return root;
		} finally {
			try {
				aReader.close();
			} catch (final IOException e) {
				// ignore
			}
		}
	}

	private static String makeRelative(	String aFile) {
		// Only one leading slash is removed, so //a becomes /a. A null path is returned unchanged,
		// and charAt(0) needs at least one character.
		if (aFile != null && aFile.charAt(0) == '/') {
			aFile = aFile.substring(1);
		}

		return aFile;
	}

	private void loadBundle(final XmlDocument aDocument) throws CoreException {
		final String name = getChildData(aDocument, XML_MPRM_NAME);
		final ParBundle bundle = findBundle(name);
		if (bundle != null) {
			final String order = getChildData(aDocument, XML_MPRM_ORDER);
			try {
				// An order such as "3" sets bundle.order to 3. Non-numeric text turns the
				// NumberFormatException into a CoreException.
				final int index = Integer.parseInt(order);
				bundle.order = index;
			} catch (final NumberFormatException nfex) {
				throw Activator.newCoreException(nfex.getMessage(), nfex);
			}
		}
	}

	private void loadBundleRef(	final XmlDocument aDocument)
								throws CoreException {

		final String id = getChildData(aDocument, XML_MPRM_CONTENT_ID);
		// The literal scheme "par" marks this as a par bundle, and addBundle and removeBundle test
		// getScheme() against it.
		final ParBundle bundle = new ParBundle("par", id); //$NON-NLS-1$
		addBundle0(bundle, -1);
	}

	private void loadUserDescription(	final XmlDocument aDocument)
										throws CoreException {

		// The element is optional. When it exists, display-name and description are required.
		final XmlDocument userDescrChild = aDocument.getChild(XML_USER_DESCR);
		if (userDescrChild == null) {
			return;
		}

		displayName = getChildData(userDescrChild, XML_DISPLAY_NAME);
		description = getChildData(userDescrChild, XML_DESCRIPTION);

		for (final XmlDocument child : userDescrChild.getChildren(XML_ICON)) {
			// Icon text is required because getData throws when it is null, but the mime-type
			// attribute may be absent and is then stored as null.
			final String url = getData(child);
			final String mime = child.getString(XML_MIME_TYPE);
			final ParIcon icon = new ParIcon(url, mime, false);
			addIcon0(icon, -1);
		}
	}

	private void loadPreview(	final XmlDocument aDocument)
								throws CoreException {

		// Previews sit directly under the client bundle, not inside user-descriptions, and follow
		// the same rules as icons.
		for (final XmlDocument child : aDocument.getChildren(XML_PREVIEW)) {
			final String url = getData(child);
			final String mime = child.getString(XML_MIME_TYPE);
			final ParIcon preview = new ParIcon(url, mime, false);
			addPreview0(preview, -1);
		}
	}

	private void loadVendor(	final XmlDocument aDocument)
								throws CoreException {

		// Vendor info is optional, but once present all three children must exist.
		final XmlDocument child = aDocument.getChild(XML_VENDOR);
		if (child == null) {
			return;
		}

		vendorName = getChildData(child, XML_VENDOR_NAME);
		vendorUrl = getChildData(child, XML_VENDOR_URL);
		vendorDescription = getChildData(child, XML_VENDOR_DESCR);
	}

	private void loadCopyright(	final XmlDocument aDocument) {
		final XmlDocument child = aDocument.getChild(XML_COPYRIGHT);
		if (child == null) {
			return;
		}

		copyright = child.getTextData();
		copyrightUri = child.getString(XML_COPYRIGHT_URI);
	}

	private void loadDeviceRequirements(	final XmlDocument aDocument)
											throws CoreException {

		// Each device requirement needs both a name and a value child, and is appended in document
		// order.
		for (final XmlDocument child : aDocument.getChildren(XML_DEV_REQ)) {
			final String name = getChildData(child, XML_REQ_NAME);
			final String value = getChildData(child, XML_REQ_VALUE);
			final NameValuePair pair = new NameValuePair(name, value, false);
			addDeviceRequirement0(pair, -1);
		}
	}

	private void loadCatalogProperties(	final XmlDocument aDocument)
										throws CoreException {

		// Each catalog property needs both a name and a value child, and is appended in document
		// order.
		for (final XmlDocument child : aDocument.getChildren(XML_CAT_PROP)) {
			final String name = getChildData(child, XML_PROP_NAME);
			final String value = getChildData(child, XML_PROP_VALUE);
			final NameValuePair pair = new NameValuePair(name, value, false);
			addCatalogProperty0(pair, -1);
		}
	}

	/**
	 * Reads a required child's text. When aData is non-null the text must equal it: with expected
	 * APPLICATION and found LIBRARY, this throws ParModel_ErrorData. A null aData behaves like the
	 * two-argument form.
	 */
	private static String getChildData(	final XmlDocument aDocument,
										final String aName,
										final String aData)
										throws CoreException {

		final String data = getChildData(aDocument, aName);
		if (aData != null && !aData.equals(data)) {
			throw Activator.newCoreException(NLS.bind(NLSMessages.ParModel_ErrorData, aData, data),
					null);
		}

		return data;
	}

	private static String getChildData(	final XmlDocument aDocument,
										final String aName)
										throws CoreException {

		final XmlDocument child = getChild(aDocument, aName);

		return child.getTextData();
	}

	/**
	 * A strict form of XmlDocument.getChild that turns a missing element into a
	 * ParModel_ErrorReqElement exception naming it.
	 */
	private static XmlDocument getChild(	final XmlDocument aDocument,
											final String aName)
											throws CoreException {

		final XmlDocument child = aDocument.getChild(aName);
		if (child == null) {
			throw Activator.newCoreException(NLS.bind(NLSMessages.ParModel_ErrorReqElement, aName),
					null);
		}

		return child;
	}

	/**
	 * Requires text content and reports the element's type in the error.
	 */
	private static String getData(	final XmlDocument aDocument)
									throws CoreException {

		final String text = aDocument.getTextData();
		if (text == null) {
			throw Activator.newCoreException(
					NLS.bind(NLSMessages.ParModel_ErrorReqData, aDocument.getType()), null);
		}

		return text;
	}

	/**
	 * Requires the attribute and names the missing attribute in the error.
	 */
	private static String getString(	final XmlDocument aDocument,
										final String aAttrib)
										throws CoreException {

		final String attrib = aDocument.getString(aAttrib);
		if (attrib == null) {
			throw Activator
					.newCoreException(NLS.bind(NLSMessages.ParModel_ErrorReqAttrib, aAttrib), null);
		}

		return attrib;
	}

	@Override
	public String getContentId() {
		// Reports the empty string while no client bundle has set a content id.
		return contentId == null ? EMPTY_STRING : contentId;
	}

	@Override
	public void setContentId(	final String aId) {
		contentId = aId;

		// Writes the id into every client bundle, which keeps the agreement that loadClientBundle
		// checks. putChildData expects each content-id element to exist already.
		for (final XmlDocument child : xmlProv.getChildren(XML_CLIENT_BUNDLE)) {
			putChildData(child, XML_CONTENT_ID, contentId);
		}
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(	final String aVersion) {
		version = aVersion;

		// Updates every client bundle and also the tgt root's version attribute. getXmlTgt builds
		// the tgt tree from its template if it was never loaded.
		for (final XmlDocument child : xmlProv.getChildren(XML_CLIENT_BUNDLE)) {
			putChildData(child, XML_VERSION, version);
		}

		getXmlTgt().putString(XML_TGT_VERSION, version);
	}

	@Override
	public NameValuePair[] getDeviceRequirements() {
		// Each call returns a new array, but the elements are the stored pair objects.
		return deviceRequirements.toArray(new NameValuePair[deviceRequirements.size()]);
	}

	@Override
	public void addDeviceRequirement(	final NameValuePair aPair,
										int aIndex) {
		// The list is updated first so that -1 resolves to an end index. For example, with 3
		// entries -1 becomes 3, and that index is passed to insertChild as the position among the
		// main client bundle's children.
		aIndex = addDeviceRequirement0(aPair, aIndex);

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument devReqChild = clientBundle.insertChild(XML_DEV_REQ, aIndex);

		final XmlDocument nameChild = devReqChild.createChild(XML_REQ_NAME);
		nameChild.putTextData(aPair.name);

		final XmlDocument valueChild = devReqChild.createChild(XML_REQ_VALUE);
		valueChild.putTextData(aPair.value);
	}

	private int addDeviceRequirement0(	final NameValuePair aPair,
										int aIndex) {
		return addToList(deviceRequirements, aPair, aIndex);
	}

	@Override
	public void editDeviceRequirement(	final NameValuePair aPair,
										final int aIndex) {
		// The list changes by index, but the XML element is found by the old pair's name and
		// value. If several entries share both, the first match is updated, and if none matches
		// only the list changes.
		final NameValuePair oldPair = deviceRequirements.get(aIndex);
		deviceRequirements.set(aIndex, aPair);

		final XmlDocument devReqChild = findDeviceRequirement(oldPair);
		if (devReqChild != null) {
			final XmlDocument nameChild = devReqChild.getChild(XML_REQ_NAME);
			nameChild.putTextData(aPair.name);

			final XmlDocument valueChild = devReqChild.getChild(XML_REQ_VALUE);
			valueChild.putTextData(aPair.value);
		}
	}

	@Override
	public void removeDeviceRequirement(int aIndex) {
		// The XML element is matched by content in the same way as in editDeviceRequirement, so
		// duplicates remove the first matching element.
		final NameValuePair pair = deviceRequirements.remove(aIndex);
		final XmlDocument devReqChild = findDeviceRequirement(pair);
		if (devReqChild != null) {
			devReqChild.remove();
		}
	}

	/**
	 * Returns the first device-requirement whose name and value texts both equal the pair's, or
	 * null if there is none.
	 */
	private XmlDocument findDeviceRequirement(	final NameValuePair aPair) {
		final String name = aPair.name;
		final String value = aPair.value;

		final XmlDocument clientBundle = getMainClientBundle();
		for (final XmlDocument child : clientBundle.getChildren(XML_DEV_REQ)) {
			final String nameData = child.getChild(XML_REQ_NAME).getTextData();
			final String valueData = child.getChild(XML_REQ_VALUE).getTextData();
			if (name.equals(nameData) && value.equals(valueData)) {
				return child;
			}
		}

		return null;
	}

	@Override
	public NameValuePair[] getCatalogProperties() {
		return catalogProperties.toArray(new NameValuePair[catalogProperties.size()]);
	}

	@Override
	public void addCatalogProperty(	final NameValuePair aPair,
									int aIndex) {
		// Works like addDeviceRequirement: the index resolved by the list insertion is reused as
		// the XML insert position.
		aIndex = addCatalogProperty0(aPair, aIndex);

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument catPropChild = clientBundle.insertChild(XML_CAT_PROP, aIndex);

		final XmlDocument nameChild = catPropChild.createChild(XML_PROP_NAME);
		nameChild.putTextData(aPair.name);

		final XmlDocument valueChild = catPropChild.createChild(XML_PROP_VALUE);
		valueChild.putTextData(aPair.value);
	}

	private int addCatalogProperty0(	final NameValuePair aPair,
										int aIndex) {
		return addToList(catalogProperties, aPair, aIndex);
	}

	@Override
	public void editCatalogProperty(	final NameValuePair aPair,
										final int aIndex) {
		// The list changes by index, while the XML element is found by the old pair's content,
		// taking the first match.
		final NameValuePair oldPair = catalogProperties.get(aIndex);
		catalogProperties.set(aIndex, aPair);

		final XmlDocument catPropChild = findCatalogProperty(oldPair);
		if (catPropChild != null) {
			final XmlDocument nameChild = catPropChild.getChild(XML_PROP_NAME);
			nameChild.putTextData(aPair.name);

			final XmlDocument valueChild = catPropChild.getChild(XML_PROP_VALUE);
			valueChild.putTextData(aPair.value);
		}
	}

	@Override
	public void removeCatalogProperty(	int aIndex) {
		// The removed pair's content selects the XML element to delete. Nothing happens in the XML
		// if no element matches.
		final NameValuePair pair = catalogProperties.remove(aIndex);
		final XmlDocument catPropChild = findCatalogProperty(pair);
		if (catPropChild != null) {
			catPropChild.remove();
		}
	}

	/**
	 * Returns the first catalog-property whose name and value texts both equal the pair's, or null
	 * if there is none.
	 */
	private XmlDocument findCatalogProperty(	final NameValuePair aPair) {
		final String name = aPair.name;
		final String value = aPair.value;

		final XmlDocument clientBundle = getMainClientBundle();
		for (final XmlDocument child : clientBundle.getChildren(XML_CAT_PROP)) {
			final String nameData = child.getChild(XML_PROP_NAME).getTextData();
			final String valueData = child.getChild(XML_PROP_VALUE).getTextData();
			if (name.equals(nameData) && value.equals(valueData)) {
				return child;
			}
		}

		return null;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(	final String aDisplayName) {
		displayName = aDisplayName;

		// createChild makes user-descriptions and display-name if they are missing, so a
		// descriptor without them gains them here.
		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument userDescrChild = createChild(clientBundle, XML_USER_DESCR);
		final XmlDocument displayNameChild = createChild(userDescrChild, XML_DISPLAY_NAME);
		displayNameChild.putTextData(displayName);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(	final String aDescription) {
		description = aDescription;

		// Uses the same create-on-demand path as setDisplayName, writing the description child.
		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument userDescrChild = createChild(clientBundle, XML_USER_DESCR);
		final XmlDocument descrChild = createChild(userDescrChild, XML_DESCRIPTION);
		descrChild.putTextData(description);
	}

	@Override
	public ParIcon[] getIcons() {
		return icons.toArray(new ParIcon[icons.size()]);
	}

	@Override
	public void addIcon(final ParIcon aIcon,
						int aIndex) {
		// Icons live inside user-descriptions, which is created if absent. The resolved list index
		// becomes the insert position there.
		aIndex = addIcon0(aIcon, aIndex);

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument userDescrChild = createChild(clientBundle, XML_USER_DESCR);
		final XmlDocument iconChild = userDescrChild.insertChild(XML_ICON, aIndex);
		iconChild.putTextData(aIcon.url);
		iconChild.putString(XML_MIME_TYPE, aIcon.mimeType);
	}

	private int addIcon0(	final ParIcon aIcon,
							int aIndex) {
		return addToList(icons, aIcon, aIndex);
	}

	@Override
	public void editIcon(	final ParIcon aIcon,
							final int aIndex) {
		// The old icon is located by its url and mime type, not by position.
		final ParIcon oldIcon = icons.get(aIndex);
		icons.set(aIndex, aIcon);

		final XmlDocument iconChild = findIcon(oldIcon);
		if (iconChild != null) {
			iconChild.putTextData(aIcon.url);
			iconChild.putString(XML_MIME_TYPE, aIcon.mimeType);
		}
	}

	@Override
	public void removeIcon(	final int aIndex) {
		final ParIcon icon = icons.remove(aIndex);
		final XmlDocument iconChild = findIcon(icon);
		if (iconChild != null) {
			iconChild.remove();
		}
	}

	/**
	 * Returns null when there is no user-descriptions element. Otherwise it returns the first icon
	 * whose text and mime-type attribute equal the icon's.
	 */
	private XmlDocument findIcon(	final ParIcon aIcon) {
		final String url = aIcon.url;
		final String mime = aIcon.mimeType;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument userDescrChild = clientBundle.getChild(XML_USER_DESCR);
		if (userDescrChild == null) {
			return null;
		}
		for (final XmlDocument child : userDescrChild.getChildren(XML_ICON)) {
			final String urlData = child.getTextData();
			final String mimeData = child.getString(XML_MIME_TYPE);
			if (url.equals(urlData) && mime.equals(mimeData)) {
				return child;
			}
		}

		return null;
	}

	@Override
	public ParIcon[] getPreviews() {
		return previews.toArray(new ParIcon[previews.size()]);
	}

	@Override
	public void addPreview(	final ParIcon aIcon,
							int aIndex) {
		// Unlike icons, previews are inserted directly under the main client bundle.
		aIndex = addPreview0(aIcon, aIndex);

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument previewChild = clientBundle.insertChild(XML_PREVIEW, aIndex);
		previewChild.putTextData(aIcon.url);
		previewChild.putString(XML_MIME_TYPE, aIcon.mimeType);
	}

	private int addPreview0(	final ParIcon aIcon,
								int aIndex) {
		return addToList(previews, aIcon, aIndex);
	}

	@Override
	public void editPreview(	final ParIcon aIcon,
								final int aIndex) {
		final ParIcon oldPreview = previews.get(aIndex);
		previews.set(aIndex, aIcon);

		final XmlDocument previewChild = findPreview(oldPreview);
		if (previewChild != null) {
			previewChild.putTextData(aIcon.url);
			previewChild.putString(XML_MIME_TYPE, aIcon.mimeType);
		}
	}

	@Override
	public void removePreview(	final int aIndex) {
		final ParIcon preview = previews.remove(aIndex);
		final XmlDocument previewChild = findPreview(preview);
		if (previewChild != null) {
			previewChild.remove();
		}
	}

	/**
	 * Returns the first preview under the main client bundle whose url and mime type match, or
	 * null.
	 */
	private XmlDocument findPreview(	final ParIcon aPreview) {
		final String url = aPreview.url;
		final String mime = aPreview.mimeType;

		final XmlDocument clientBundle = getMainClientBundle();
		for (final XmlDocument child : clientBundle.getChildren(XML_PREVIEW)) {
			final String urlData = child.getTextData();
			final String mimeData = child.getString(XML_MIME_TYPE);
			if (url.equals(urlData) && mime.equals(mimeData)) {
				return child;
			}
		}

		return null;
	}

	@Override
	public String getVendorName() {
		return vendorName;
	}

	@Override
	public void setVendorName(	final String aVendorName) {
		// Each vendor setter creates vendor-info and its own child if needed and then overwrites
		// the text.
		vendorName = aVendorName;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument vendorChild = createChild(clientBundle, XML_VENDOR);
		final XmlDocument vendorNameChild = createChild(vendorChild, XML_VENDOR_NAME);
		vendorNameChild.putTextData(vendorName);
	}

	@Override
	public String getVendorUrl() {
		return vendorUrl;
	}

	@Override
	public void setVendorUrl(	final String aVendorUrl) {
		vendorUrl = aVendorUrl;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument vendorChild = createChild(clientBundle, XML_VENDOR);
		final XmlDocument vendorUrlChild = createChild(vendorChild, XML_VENDOR_URL);
		vendorUrlChild.putTextData(vendorUrl);
	}

	@Override
	public String getVendorDescription() {
		return vendorDescription;
	}

	@Override
	public void setVendorDescription(	final String aVendorDescription) {
		vendorDescription = aVendorDescription;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument vendorChild = createChild(clientBundle, XML_VENDOR);
		final XmlDocument vendorDescrChild = createChild(vendorChild, XML_VENDOR_DESCR);
		vendorDescrChild.putTextData(vendorDescription);
	}

	@Override
	public String getCopyright() {
		return copyright;
	}

	@Override
	public void setCopyright(	final String aCopyright) {
		copyright = aCopyright;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument copyrightChild = createChild(clientBundle, XML_COPYRIGHT);
		copyrightChild.putTextData(copyright);
	}

	@Override
	public String getCopyrightUri() {
		return copyrightUri;
	}

	@Override
	public void setCopyrightUri(	final String aUri) {
		copyrightUri = aUri;

		final XmlDocument clientBundle = getMainClientBundle();
		final XmlDocument copyrightChild = createChild(clientBundle, XML_COPYRIGHT);
		copyrightChild.putString(XML_COPYRIGHT_URI, copyrightUri);
	}

	@Override
	public ParBundle[] getBundles() {
		return bundles.toArray(new ParBundle[bundles.size()]);
	}

	@Override
	public ParBundle findBundle(	final String aName) {
		// Returns the first bundle whose name equals aName, or null if there is none.
		for (final ParBundle bundle : bundles) {
			if (bundle.getName().equals(aName)) {
				return bundle;
			}
		}

		return null;
	}

	@Override
	public void addBundle(	final ParBundle aBundle,
							final int aIndex) {
		// The list insertion uses aIndex, but the XML entries are always appended with
		// createChild. Position is instead conveyed through the order children that syncOrder
		// writes.
		addBundle0(aBundle, aIndex);

		// A par bundle only gets a bundle-ref whose content-Id is the bundle's URL. Any other
		// bundle gets a tgt resource with href set to its name and an mprm bundle entry with that
		// name.
		if (aBundle.getScheme().equals("par")) { //$NON-NLS-1$
			// Par bundle
			final XmlDocument variantChild = getXmlMprm().getChild(XML_MPRM_VARIANT);
			final XmlDocument bundlesChild = createChild(variantChild, XML_MPRM_BUNDLES);
			final XmlDocument bundleRefChild = bundlesChild.createChild(XML_MPRM_BUNDLE_REF);
			final XmlDocument idChild = bundleRefChild.createChild(XML_MPRM_CONTENT_ID);
			idChild.putTextData(aBundle.getUrl());

		} else {
			// Services bundle
			final XmlDocument resourceChild = getXmlTgt().createChild(XML_TGT_RESOURCE);
			resourceChild.putString(XML_MIME_TYPE, XML_TGT_BUNDLE);
			resourceChild.putString(XML_TGT_HREF, aBundle.getName());

			final XmlDocument variantChild = getXmlMprm().getChild(XML_MPRM_VARIANT);
			final XmlDocument bundlesChild = createChild(variantChild, XML_MPRM_BUNDLES);
			final XmlDocument bundleChild = bundlesChild.createChild(XML_MPRM_BUNDLE);
			final XmlDocument nameChild = bundleChild.createChild(XML_MPRM_NAME);
			nameChild.putTextData(aBundle.getName());

			syncOrder();
		}
	}

	private int addBundle0(	final ParBundle aBundle,
							int aIndex) {
		return addToList(bundles, aBundle, aIndex);
	}

	@Override
	public void swapBundles(	final int aIndex1,
								final int aIndex2) {
		final ParBundle parBundle1 = bundles.get(aIndex1);
		final ParBundle parBundle2 = bundles.get(aIndex2);
		// Only list positions are swapped. syncOrder then rewrites the order numbers, while the
		// XML elements keep their places.
		bundles.set(aIndex1, parBundle2);
		bundles.set(aIndex2, parBundle1);
		syncOrder();
	}

	@Override
	public void removeBundle(	final int aIndex) {
		final ParBundle bundle = bundles.remove(aIndex);
		removeBundle(bundle);
	}

	@Override
	public void removeBundle(	final String aName) {
		// Removes only the first bundle with that name, and does nothing if there is no match.
		for (final Iterator<ParBundle> iter = bundles.iterator(); iter.hasNext();) {
			final ParBundle bundle = iter.next();
			if (bundle.getName().equals(aName)) {
				iter.remove();
				removeBundle(bundle);

				break;
			}
		}
	}

	private void removeBundle(	final ParBundle aBundle) {
		if (!aBundle.getScheme().equals("par")) { //$NON-NLS-1$
			// Services bundle
			final String name = aBundle.getName();
			final String url = aBundle.getUrl();

			// Removes the first tgt resource whose href equals either the bundle's name or its
			// URL.
			for (final XmlDocument child : getXmlTgt().getChildren(XML_TGT_RESOURCE)) {
				final String href = child.getString(XML_TGT_HREF);
				if (name.equals(href) || url.equals(href)) {
					child.remove();
					break;
				}
			}

			final XmlDocument variantChild = getXmlMprm().getChild(XML_MPRM_VARIANT);
			final XmlDocument bundlesChild = variantChild.getChild(XML_MPRM_BUNDLES);
			if (bundlesChild != null) {
				final XmlDocument[] children = bundlesChild.getChildren(XML_MPRM_BUNDLE);
				final XmlDocument bundleChild = findBundle(children, name);
				if (bundleChild != null) {
					bundleChild.remove();
				}
			}

			// Renumbers the remaining bundles. For example, with [a, b, c], removing b changes c's
			// order from 2 to 1.
			syncOrder();

		} else {
			// Par bundle
			final XmlDocument variantChild = getXmlMprm().getChild(XML_MPRM_VARIANT);
			final XmlDocument bundlesChild = variantChild.getChild(XML_MPRM_BUNDLES);
			final XmlDocument[] children = bundlesChild.getChildren(XML_MPRM_BUNDLE_REF);
			final XmlDocument bundleRefChild = findBundleRef(children, aBundle.getUrl());
			if (bundleRefChild != null) {
				bundleRefChild.remove();
			}
		}
	}

	/**
	 * Writes each bundle's list index into the order child of the mprm bundle entry with the same
	 * name, creating that child if needed. Par bundles have no such entry and are skipped, but
	 * they still use up an index: in [a, p, c], c gets 2.
	 */
	private void syncOrder() {
		final XmlDocument variantChild = getXmlMprm().getChild(XML_MPRM_VARIANT);
		final XmlDocument bundlesChild = variantChild.getChild(XML_MPRM_BUNDLES);
		if (bundlesChild == null) {
			return;
		}
		final XmlDocument[] children = bundlesChild.getChildren(XML_MPRM_BUNDLE);

		for (int i = 0; i < bundles.size(); i++) {
			final ParBundle bundle = bundles.get(i);
			final XmlDocument bundleChild = findBundle(children, bundle.getName());
			if (bundleChild != null) {
				final XmlDocument order = createChild(bundleChild, XML_MPRM_ORDER);
				order.putTextData(Integer.toString(i));
			}
		}
	}

	/**
	 * Returns the first element whose name child's text equals aName. Every element passed in must
	 * have a name child.
	 */
	private static XmlDocument findBundle(	final XmlDocument[] aChildren,
											final String aName) {
		for (final XmlDocument child : aChildren) {
			final XmlDocument nameChild = child.getChild(XML_MPRM_NAME);
			if (aName.equals(nameChild.getTextData())) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Returns the first element whose content-Id text equals aName.
	 */
	private static XmlDocument findBundleRef(	final XmlDocument[] aChildren,
												final String aName) {
		for (final XmlDocument child : aChildren) {
			final XmlDocument nameChild = child.getChild(XML_MPRM_CONTENT_ID);
			if (aName.equals(nameChild.getTextData())) {
				return child;
			}
		}

		return null;
	}

	@Override
	public void save(	final IProgressMonitor aMonitor)
						throws CoreException {

		try {
			// The files are written in order: provisioning, tgt, mprm. Any Throwable is wrapped in
			// a CoreException, so a failure part-way leaves the earlier files already written.
			saveFile(descriptor, getProvContents(), aMonitor);
			saveFile(project.getFile(getTgtPath()), getTgtContents(), aMonitor);
			saveFile(project.getFile(getMprmPath()), getMprmContents(), aMonitor);
		} catch (final Throwable t) {
			throw Activator.newCoreException(t.getMessage(), t);
		}
	}

	private static void saveFile(	final IFile aFile,
									final String aContents,
									final IProgressMonitor aMonitor)
									throws UnsupportedEncodingException,
									CoreException {

		final IContainer parent = aFile.getParent();
		// The cast requires the file to sit in a folder rather than directly in the project. The
		// folder is created before the file is written.
		CoreUtility.createFolder((IFolder) parent);

		// Encodes as UTF-8, the same charset the loaders read with.
		final byte[] buf = aContents.getBytes("UTF8"); //$NON-NLS-1$
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);

		if (aFile.exists()) {
			// Replacing an existing file keeps local history, and a new file is created with force
			// set to true.
			aFile.setContents(inputStream, IFile.KEEP_HISTORY, aMonitor);
		} else {
			aFile.create(inputStream, true, aMonitor);
		}
	}

	@Override
	public String getProvPath() {
		if (descriptor == null) {
			return "META-INF/provisioning.xml"; //$NON-NLS-1$
		}

		// Gives the descriptor's path relative to the project, so /proj/META-INF/provisioning.xml
		// becomes META-INF/provisioning.xml.
		return descriptor.getFullPath().makeRelativeTo(project.getFullPath()).toPortableString();
	}

	@Override
	public String getProvContents() {
		final StringWriter writer = new StringWriter();
		try {
			// Writing to a StringWriter does not itself produce I/O errors.
			xmlProv.save(writer);
		} catch (final IOException e) {
			// never thrown
		}

		return writer.toString();
	}

	@Override
	public String getTgtPath() {
		if (fileTgt == null) {
			// For a project named app the default is /META-INF/app.tgt. It keeps the leading slash
			// that loaded paths lose, and it is stored so later calls return the same path.
			fileTgt = NLS.bind("/META-INF/{0}.tgt", getName()); //$NON-NLS-1$
		}

		return fileTgt;
	}

	@Override
	public String getTgtContents() {
		final StringWriter writer = new StringWriter();
		try {
			getXmlTgt().save(writer);
		} catch (final IOException e) {
			// never thrown
		}

		return writer.toString();
	}

	private XmlDocument getXmlTgt() {
		if (xmlTgt == null) {
			try {
				// Builds the tree from the template on first use, for example when setVersion or
				// addBundle runs before any tgt file was loaded.
				xmlTgt = XmlDocument
						.createReadRoot(new StringReader(NLS.bind(TMPL_TGT, getName())));
			} catch (final CoreException e) {
				// never thrown
			}
		}

		return xmlTgt;
	}

	@Override
	public String getMprmPath() {
		if (fileMprm == null) {
			// The default mprm path for a project named app is /META-INF/app.mprm, stored for
			// later calls.
			fileMprm = NLS.bind("/META-INF/{0}.mprm", getName()); //$NON-NLS-1$
		}

		return fileMprm;
	}

	@Override
	public String getMprmContents() {
		final StringWriter writer = new StringWriter();
		try {
			getXmlMprm().save(writer);
		} catch (final IOException e) {
			// never thrown
		}

		return writer.toString();
	}

	private XmlDocument getXmlMprm() {
		if (xmlMprm == null) {
			try {
				// Builds the tree from the template on first use. Its single variant is what
				// addBundle and syncOrder look up.
				xmlMprm = XmlDocument.createReadRoot(new StringReader(NLS.bind(TMPL_MPRM,
						getName())));
			} catch (final CoreException e) {
				// never thrown
			}
		}

		return xmlMprm;
	}

	/**
	 * Every list and description edit targets the client bundle returned here, or null if none has
	 * the tgt mime type. Each client bundle needs a descriptor-file with a mime-type attribute,
	 * which loading already enforces.
	 */
	private XmlDocument getMainClientBundle() {
		for (final XmlDocument child : xmlProv.getChildren(XML_CLIENT_BUNDLE)) {
			final XmlDocument dfileChild = child.getChild(XML_DESCRIPTOR_FILE);
			final String mime = dfileChild.getString(XML_MIME_TYPE);
			if (mime.equals(XML_TGT_DESCRIPTOR)) {
				return child;
			}
		}

		return null;
	}

	private static XmlDocument createChild(	final XmlDocument aDocument,
											final String aName) {
		// Gets a child or creates it: the existing child is reused so repeated setter calls do not
		// duplicate elements.
		XmlDocument child = aDocument.getChild(aName);
		if (child == null) {
			child = aDocument.createChild(aName);
		}

		return child;
	}

	private static void putChildData(	final XmlDocument aDocument,
										final String aName,
										final String aData) {
		// Unlike createChild, this does not create the child, so the element must already exist.
		final XmlDocument child = aDocument.getChild(aName);
		child.putTextData(aData);
	}

	@SuppressWarnings("unchecked")
	private static int addToList(	final List aList,
									final Object aPair,
									final int aIndex) {
		// Index -1 appends and returns the new last index, so size 2 becomes 3 and 2 is returned.
		// Any other index inserts there, where ArrayList accepts 0 up to the size, and is returned
		// unchanged.
		if (aIndex == -1) {
			aList.add(aPair);
			return aList.size() - 1;
		}

		aList.add(aIndex, aPair);
		return aIndex;
	}

}

/*
 * Writes a TPInfo out as a PDE target definition file and returns that file. It builds a DOM with
 * a pde processing instruction and a target root named after the TPInfo. One Directory location is
 * added per metadata key, and one plugin entry for each BundleInfo in all metadata lists. The DOM
 * is then serialized to the TPInfo's target file. Parser or transformer setup problems become
 * RuntimeException; failures while writing become IOException.
 */
package com.zalnoren.tools.sdk.targetplatform;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

final class TargetFileGenerator {

	private TargetFileGenerator() {
	}

	public static File generate(TPInfo tpinfo) throws IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			// Processing instruction
			ProcessingInstruction instruction = doc.createProcessingInstruction("pde", "version=\"3.8\"");
			doc.appendChild(instruction);

			// Root
			Element root = doc.createElement("target");
			root.setAttribute("name", tpinfo.getName());
			doc.appendChild(root);

			// Locations
			Element locations = doc.createElement("locations");
			root.appendChild(locations);
			Map<File, List<BundleInfo>> metadata = tpinfo.getMetadata();
			for (File locdir : metadata.keySet()) {
				Element location = doc.createElement("location");
				location.setAttribute("type", "Directory");
				// Backslashes are turned into forward slashes so the path is written the same way
				// on every platform.
				location.setAttribute("path", locdir.getAbsolutePath().replace('\\', '/'));
				locations.appendChild(location);
			}

			// Bundles
			Element includeBundles = doc.createElement("includeBundles");
			root.appendChild(includeBundles);
			// Plugin entries are not grouped under their location; every list is flattened into
			// the single includeBundles element.
			for (List<BundleInfo> locData : metadata.values()) {
				for (BundleInfo info : locData) {
					Element plugin = doc.createElement("plugin");
					plugin.setAttribute("id", info.getSymName());
					String version = info.getVersion();
					// With no version the plugin entry carries only its id.
					if (version != null) {
						plugin.setAttribute("version", version);
					}
					includeBundles.appendChild(plugin);
				}
			}

			File result = tpinfo.getTargetFile();
			// A transformer created without a stylesheet copies the DOM unchanged to the stream.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Result output = new StreamResult(result);
			Source input = new DOMSource(doc);

			transformer.transform(input, output);
			return result;

		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}

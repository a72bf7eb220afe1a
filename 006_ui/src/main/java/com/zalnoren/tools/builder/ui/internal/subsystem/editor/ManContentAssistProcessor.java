package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.common.PDEUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.pde.core.plugin.IPluginModelBase;

/**
 * Content assist of the manifest source pages. At the start of a line it proposes header names;
 * in a value it proposes the attributes and directives of the header after a ';', the values of a
 * directive or attribute after its '=' or ':=', the subsystem types for Subsystem-Type, and the
 * symbolic names of the workspace and target bundles at the start of a clause of a header that
 * names bundles.
 */
public final class ManContentAssistProcessor implements IContentAssistProcessor, ICompletionListener {

  private static final String[] TYPES = {
      "osgi.subsystem.application", "osgi.subsystem.composite", "osgi.subsystem.feature" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  };

  private static final String[] CONTENT_TYPES = {
      "osgi.bundle", "osgi.fragment", "osgi.subsystem.application", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "osgi.subsystem.composite", "osgi.subsystem.feature" //$NON-NLS-1$ //$NON-NLS-2$
  };

  /** Header name to the attributes and directives it takes. */
  private static final Map<String, String[]> PARAMETERS = new HashMap<String, String[]>();

  /** Attribute or directive name to its values. */
  private static final Map<String, String[]> VALUES = new HashMap<String, String[]>();

  static {
    String[] content = { "version=", "type=", "resolution:=", "start-order:=" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    PARAMETERS.put("Subsystem-Content", content); //$NON-NLS-1$
    PARAMETERS.put("Deployed-Content", new String[] { //$NON-NLS-1$
        "deployed-version=", "type=", "start-order:=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PARAMETERS.put("Provision-Resource", new String[] { "deployed-version=", "type=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PARAMETERS.put("Preferred-Provider", new String[] { "version=", "type=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PARAMETERS.put("Subsystem-Type", new String[] { "provision-policy:=" }); //$NON-NLS-1$ //$NON-NLS-2$
    PARAMETERS.put("Require-Bundle", new String[] { //$NON-NLS-1$
        "bundle-version=", "resolution:=", "visibility:=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PARAMETERS.put("Import-Package", new String[] { //$NON-NLS-1$
        "version=", "bundle-symbolic-name=", "bundle-version=", "resolution:=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    PARAMETERS.put("Export-Package", new String[] { //$NON-NLS-1$
        "version=", "uses:=", "mandatory:=", "include:=", "exclude:=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    PARAMETERS.put("Subsystem-ImportService", new String[] { //$NON-NLS-1$
        "filter:=", "resolution:=", "cardinality:=" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    PARAMETERS.put("Subsystem-ExportService", new String[] { "filter:=" }); //$NON-NLS-1$ //$NON-NLS-2$
    VALUES.put("resolution", new String[] { "mandatory", "optional" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VALUES.put("visibility", new String[] { "private", "reexport" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VALUES.put("cardinality", new String[] { "single", "multiple" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VALUES.put("provision-policy", new String[] { "acceptDependencies", "rejectDependencies" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    VALUES.put("type", CONTENT_TYPES); //$NON-NLS-1$
  }

  /** Symbolic names of the bundles, computed once per content assist session. */
  private String[] bundleNames;

  public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
    try {
      return computeProposals(viewer.getDocument(), offset);
    } catch (BadLocationException e) {
      return null;
    }
  }

  ICompletionProposal[] computeProposals(IDocument document, int offset) throws BadLocationException {
    int line = document.getLineOfOffset(offset);
    int lineOffset = document.getLineOffset(line);
    String linePrefix = document.get(lineOffset, offset - lineOffset);
    if (linePrefix.indexOf(':') == -1 && !linePrefix.startsWith(" ")) { //$NON-NLS-1$
      return propose(ManHeaderNameScanner.HEADERS, linePrefix, offset, ": "); //$NON-NLS-1$
    }
    // the header line is the nearest line above that does not start with a space
    int headerLine = line;
    while (headerLine > 0 && document.getChar(document.getLineOffset(headerLine)) == ' ') {
      headerLine--;
    }
    int headerOffset = document.getLineOffset(headerLine);
    String header = document.get(headerOffset, offset - headerOffset).replaceAll("(\r\n|\r|\n) ", ""); //$NON-NLS-1$ //$NON-NLS-2$
    int colon = header.indexOf(':');
    if (colon <= 0) {
      return null;
    }
    String name = header.substring(0, colon).trim();
    List<String> clauses = FormatterFactory.split(header.substring(colon + 1), ',');
    List<String> parts = FormatterFactory.split(clauses.get(clauses.size() - 1), ';');
    String segment = parts.get(parts.size() - 1);
    if (parts.size() == 1) {
      if ("Subsystem-Type".equals(name)) { //$NON-NLS-1$
        return propose(TYPES, segment, offset, ""); //$NON-NLS-1$
      }
      if (isBundleHeader(name)) {
        return propose(getBundleNames(), segment, offset, ""); //$NON-NLS-1$
      }
      return null;
    }
    int eq = segment.indexOf('=');
    if (eq == -1) {
      String[] parameters = PARAMETERS.get(name);
      return parameters == null ? null : propose(parameters, segment, offset, ""); //$NON-NLS-1$
    }
    String parameter = segment.substring(0, eq).replace(":", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    String[] values = VALUES.get(parameter);
    if (values == null) {
      return null;
    }
    String prefix = segment.substring(eq + 1).trim();
    return propose(values, prefix.startsWith("\"") ? prefix.substring(1) : prefix, offset, ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static boolean isBundleHeader(String name) {
    return "Subsystem-Content".equals(name) || "Deployed-Content".equals(name) //$NON-NLS-1$ //$NON-NLS-2$
        || "Require-Bundle".equals(name) || "Preferred-Provider".equals(name) //$NON-NLS-1$ //$NON-NLS-2$
        || "Provision-Resource".equals(name); //$NON-NLS-1$
  }

  /**
   * Proposals for the candidates that start with the prefix, ignoring case; each one replaces the
   * prefix that was typed.
   */
  private static ICompletionProposal[] propose(String[] candidates, String prefix, int offset, String suffix) {
    String start = prefix.toLowerCase();
    List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
    for (String candidate : candidates) {
      if (candidate.toLowerCase().startsWith(start)) {
        String text = candidate + suffix;
        proposals.add(new CompletionProposal(text, offset - prefix.length(), prefix.length(),
            text.length(), null, candidate, null, null));
      }
    }
    return proposals.toArray(new ICompletionProposal[proposals.size()]);
  }

  private String[] getBundleNames() {
    if (bundleNames == null) {
      TreeSet<String> names = new TreeSet<String>();
      for (IPluginModelBase model : PDEUtils.getActiveBundles()) {
        String id = model.getPluginBase().getId();
        if (id != null) {
          names.add(id);
        }
      }
      bundleNames = names.toArray(new String[names.size()]);
    }
    return bundleNames;
  }

  public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
    return null;
  }

  public char[] getCompletionProposalAutoActivationCharacters() {
    return null;
  }

  public char[] getContextInformationAutoActivationCharacters() {
    return null;
  }

  public String getErrorMessage() {
    return null;
  }

  public IContextInformationValidator getContextInformationValidator() {
    return null;
  }

  public void assistSessionStarted(ContentAssistEvent event) {
    bundleNames = null;
  }

  public void assistSessionEnded(ContentAssistEvent event) {
    bundleNames = null;
  }

  public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
  }
}

/*
 * Exercises the manifest formatter, content assist and hyperlink detection on plain Document
 * objects. The viewer and manifest are dynamic proxies whose handlers answer a few calls. The test
 * sits in the editor package to reach package-private members such as computeProposals.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.core.subsystem.model.HeadersFactory;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.formatter.FormattingContext;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.osgi.util.ManifestElement;
import org.junit.Test;

/**
 * Format and content assist of the SUBSYSTEM.MF source page, on plain documents.
 */
public class ManifestSourceTest {

  @Test
  public void formatPutsOneClausePerLine() {
    IDocument doc = new Document("Subsystem-SymbolicName:  a.b\n" //$NON-NLS-1$
        + "Subsystem-Content: c ; version = \"[1,2)\", d;\n resolution:=optional\n" //$NON-NLS-1$
        + "Subsystem-Type: osgi.subsystem.feature\n"); //$NON-NLS-1$
    IFormattingContext context = new FormattingContext();
    // CONTEXT_DOCUMENT set to true asks the formatter to format the whole document rather than a
    // region.
    context.setProperty(FormattingContextProperties.CONTEXT_DOCUMENT, Boolean.TRUE);
    FormatterFactory.createManifestFormatter().format(doc, context);
    // The continuation " resolution:=optional" is joined to "d;" before the split, and the comma
    // inside the quoted "[1,2)" does not start a clause.
    assertEquals("Subsystem-SymbolicName: a.b\n" //$NON-NLS-1$
        + "Subsystem-Content: c;version=\"[1,2)\",\n d;resolution:=optional\n" //$NON-NLS-1$
        + "Subsystem-Type: osgi.subsystem.feature\n", doc.get()); //$NON-NLS-1$
  }

  @Test
  public void contentAssistProposesHeadersParametersAndValues() throws Exception {
    assertEquals("[Subsystem-Type: ]", complete("Subsystem-T")); //$NON-NLS-1$ //$NON-NLS-2$
    // The continuation line is joined to its header, so the segment after the ';' is "st". Only
    // start-order:= of the Subsystem-Content parameters matches, and the proposal replaces just
    // "st".
    assertEquals("[Subsystem-Content: a;\n start-order:=]", complete("Subsystem-Content: a;\n st")); //$NON-NLS-1$ //$NON-NLS-2$
    // The text after ':=' is the value prefix "o", and the name with ':' removed selects the
    // resolution values.
    assertEquals("[Subsystem-Content: a;resolution:=optional]", complete("Subsystem-Content: a;resolution:=o")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("[Subsystem-Type: osgi.subsystem.composite]", complete("Subsystem-Type: osgi.subsystem.c")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  public void hyperlinkOnRequiredBundle() throws Exception {
    String text = "Subsystem-SymbolicName: a\nRequire-Bundle: org.b;bundle-version=1.0,\n org.c\n"; //$NON-NLS-1$
    // isValid answers true, and getCompositeHeader answers a Require-Bundle header parsed from the
    // same entries as the text; every other call answers null.
    ISubsystemManifest manifest = (ISubsystemManifest) proxy(ISubsystemManifest.class, (proxy, method, args) -> {
      if ("isValid".equals(method.getName())) { //$NON-NLS-1$
        return Boolean.TRUE;
      }
      return "getCompositeHeader".equals(method.getName()) ? HeadersFactory.createHeader("Require-Bundle", //$NON-NLS-1$ //$NON-NLS-2$
          ManifestElement.parseHeader("Require-Bundle", "org.b;bundle-version=1.0,org.c")) : null; //$NON-NLS-1$ //$NON-NLS-2$
    });
    IDocument doc = new Document(text);
    // Every viewer call answers the document.
    ITextViewer viewer = (ITextViewer) proxy(ITextViewer.class, (proxy, method, args) -> doc);
    // The zero-length region lies one character into "org.c" on the continuation line; the first
    // link must be a bundle link covering the five characters of "org.c".
    IHyperlink[] links = new ManHyperlinkDetector(manifest).detectHyperlinks(viewer, new Region(text.indexOf("org.c") + 1, 0), false); //$NON-NLS-1$
    assertTrue(links[0] instanceof BundleHyperlink);
    assertEquals(new Region(text.indexOf("org.c"), 5), links[0].getHyperlinkRegion()); //$NON-NLS-1$
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    return Proxy.newProxyInstance(ManifestSourceTest.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  /** The texts that the proposals at the end of the text give, one proposal each. */
  private static String complete(String text) throws Exception {
    List<String> results = new ArrayList<String>();
    for (ICompletionProposal proposal : new ManContentAssistProcessor().computeProposals(new Document(text), text.length())) {
      // Each proposal is applied to a fresh document, so the results do not build on each other.
      IDocument doc = new Document(text);
      proposal.apply(doc);
      results.add(doc.get());
    }
    return results.toString();
  }
}

/*
 * Configures the source viewer of the subsystem manifest editor. The document has two partitions,
 * header names in the default type and values in "subsystem_header_value", each colored by its own
 * scanner, while content assist and the outline serve both. Most parts are created on the first
 * call and cached, so later calls, even for a different viewer, get the same object; the
 * presentation reconciler and the formatter are built anew each time. A hyperlink detector and the
 * quick outline's manifest exist only when a manifest is passed in. dispose must be called to
 * release the detector and the scanners' preference listeners.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.AbstractReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public final class ManViewerConfiguration extends TextSourceViewerConfiguration {

  /**
   * Partition types the viewer knows; the outline presenter registers its information provider for
   * each of them.
   */
  private static String[] CONTENT_TYPES = new String[] {
      IDocument.DEFAULT_CONTENT_TYPE, "subsystem_header_value"
  };

  /**
   * Null when built through the one-argument constructor; then no hyperlink detector is made and
   * the quick outline is given a null manifest.
   */
  private final ISubsystemManifest manifest;

  private final ManScanner nameScanner;

  private final ManScanner valueScanner;

  /**
   * Shared by the reconciler and the manifest change listener methods, so registered listeners
   * hear about the reconciles the viewer runs.
   */
  private final ManReconcilingStrategy strategy = new ManReconcilingStrategy();

  private AbstractReconciler reconciler;

  private ContentAssistant contentAssist;

  private ManContentAssistProcessor contentAssistProc;

  private ManHyperlinkDetector detector;

  private IAnnotationHover hover;

  private ITextHover textHover;

  private InformationPresenter outlinePresenter;

  public ManViewerConfiguration(IColorManager manager) {
    this(manager, null);
  }

  public ManViewerConfiguration(IColorManager manager, ISubsystemManifest manifest) {
    // Preferences come from the plug-in's aggregated store, which the base class reads for its
    // standard editor settings.
    super(Activator.getDefault().getAggregatedPreferenceStore());
    this.nameScanner = new ManHeaderNameScanner(manager);
    this.valueScanner = new ManHeaderValueScanner(manager);
    this.manifest = manifest;
    if (this.manifest != null) {
      this.detector = new ManHyperlinkDetector(manifest);
    }
  }

  public IReconciler getReconciler(ISourceViewer sourceViewer) {
    if (reconciler == null) {
      // A non-incremental reconciler hands the strategy the whole document each time, starting 600
      // ms after the last edit.
      reconciler = new MonoReconciler(this.strategy, false);
      reconciler.setDelay(600);
    }
    return reconciler;
  }
  
  public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
    PresentationReconciler reconciler = new PresentationReconciler();
    reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    // The scanner needs the viewer so it can redraw it when a color or style preference changes;
    // with several viewers only the last one passed here is redrawn.
    this.nameScanner.setSourceViewer(sourceViewer);
    DefaultDamagerRepairer dr = new DefaultDamagerRepairer(this.nameScanner);
    // One object damages and repairs each partition type, so a damaged region is rescanned by the
    // same scanner that defines its tokens.
    reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
    reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
    this.valueScanner.setSourceViewer(sourceViewer);
    dr = new DefaultDamagerRepairer(this.valueScanner);
    reconciler.setDamager(dr, "subsystem_header_value");
    reconciler.setRepairer(dr, "subsystem_header_value");
    return reconciler;
  }

  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
    return CONTENT_TYPES;
  }

  public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
    if (contentAssist == null) {
      // One processor serves both partitions and also listens for the start and end of each assist
      // session.
      contentAssistProc = new ManContentAssistProcessor();
      contentAssist = new ContentAssistant();
      // With auto insert, a lone proposal is applied without showing the list.
      contentAssist.enableAutoInsert(true);
      String partitioning = getConfiguredDocumentPartitioning(sourceViewer);
      contentAssist.setDocumentPartitioning(partitioning);
      contentAssist.setContentAssistProcessor(
          contentAssistProc, IDocument.DEFAULT_CONTENT_TYPE);
      contentAssist.setContentAssistProcessor(
          contentAssistProc, "subsystem_header_value");
      contentAssist.addCompletionListener(contentAssistProc);
      // Creates the popup that shows a selected proposal's additional information.
      contentAssist.setInformationControlCreator(new IInformationControlCreator() {
        public IInformationControl createInformationControl(Shell parent) {
          return new DefaultInformationControl(parent, false);
        }
      });
      contentAssist.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
    }
    return contentAssist;
  }

  @Override
  public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
    // Detectors registered for the editor come first and the manifest detector is appended;
    // example: two registered give an array of three with ours at index 2.
    IHyperlinkDetector[] registeredDetectors = super.getHyperlinkDetectors(sourceViewer);

    if (this.detector == null) {
      return registeredDetectors;
    }
    if (registeredDetectors != null) {
      IHyperlinkDetector[] allDetectors = new IHyperlinkDetector[registeredDetectors.length + 1];
      System.arraycopy(registeredDetectors, 0, allDetectors, 0, registeredDetectors.length);
      allDetectors[registeredDetectors.length] = this.detector;
      return allDetectors;
    } else {
      // When the base class returns null, the manifest detector stands alone.
      return new IHyperlinkDetector[] { this.detector };
    }
  }

  public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
    // One hover is cached for every content type and stays tied to the first viewer it was given.
    if (this.textHover == null) {
      this.textHover = new ManTextHover(sourceViewer);
    }
    return this.textHover;
  }

  public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
    if (this.hover == null) {
      this.hover = new MultipleErrorsPerLineHover();
    }
    return this.hover;
  }

  public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
    // A fresh formatter is returned on each call.
    return FormatterFactory.createManifestFormatter();
  }

  public IInformationPresenter getOutlinePresenter(final ISourceViewer sourceViewer) {
    // Built once; later calls ignore the viewer passed in.
    if (this.outlinePresenter != null) {
      return this.outlinePresenter;
    }
    IInformationControlCreator creator = new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        // The outline shows the manifest held by this configuration, not a model read from the
        // viewer's document.
        return new ManQuickOutline(
            parent, ManViewerConfiguration.this.manifest, SWT.RESIZE);
      }
    };
    this.outlinePresenter = new InformationPresenter(creator);
    this.outlinePresenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    this.outlinePresenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    IInformationProvider provider = new ManInfoProvider();
    String[] contentTypes = getConfiguredContentTypes(sourceViewer);
    for (int i = 0; i < contentTypes.length; i++) {
      this.outlinePresenter.setInformationProvider(provider, contentTypes[i]);
    }
    // The outline is at least 50 characters wide and 20 lines high but may grow beyond that.
    this.outlinePresenter.setSizeConstraints(50, 20, true, false);
    return this.outlinePresenter;
  }

  /**
   * Listeners are called by the reconciling strategy, not by this class.
   */
  public void addManifestChangeListener(IManifestChangeListener listener) {
    if (this.strategy != null) {
      this.strategy.addManifestChangeListener(listener);
    }
  }

  public void removeManifestChangeListener(IManifestChangeListener listener) {
    if (this.strategy != null) {
      this.strategy.removeManifestChangeListener(listener);
    }
  }

  /**
   * The scanners remove their preference-store listeners here; without this call they stay
   * registered.
   */
  public void dispose() {
    if (this.detector != null) {
      this.detector.dispose();
    }
    this.nameScanner.dispose();
    this.valueScanner.dispose();
  }

  /**
   * Hover for header names: it finds the header on the hovered line and returns the localized
   * description of the standard headers it knows, or null for any other.
   */
  private final class ManTextHover extends DefaultTextHover implements ITextHoverExtension {

    public ManTextHover(ISourceViewer sourceViewer) {
      super(sourceViewer);
    }

    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
      if (hoverRegion == null) {
        return null;
      }
      IDocument document = textViewer.getDocument();
      if (document == null) {
        return null;
      }
      try {
        int ln = document.getLineOfOffset(hoverRegion.getOffset());
        IRegion lineReg = document.getLineInformation(ln);
        String line = document.get(lineReg.getOffset(), lineReg.getLength());
        if (line.length() == 0) {
          return null;
        }
        // The name is the text before the first colon; lines with no colon, such as continuation
        // lines, get no hover.
        int offset = line.indexOf(':');
        if (offset == -1) {
          return null;
        }
        // Example: for "Import-Package: x" the colon is at 14 and the name is 14 long, so on a
        // line starting at offset L the hover region must begin at or before L+28 and end at or
        // after L.
        String headerName = line.substring(0, offset).trim();
        // The region must start at most headerName.length() characters after the colon and must
        // not end before the start of the name.
        if (lineReg.getOffset() + offset + headerName.length() < hoverRegion.getOffset()) {
          return null;
        }
        if (lineReg.getOffset() + offset - headerName.length() >
          hoverRegion.getOffset() + hoverRegion.getLength()) {
          return null;
        }
        // Matching is exact and case sensitive on the trimmed name; any header not listed yields
        // null.
        if ("Subsystem-SymbolicName".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_SymNameTooltip;
        } else if ("Subsystem-Version".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_VersionTooltip;
        } else if ("Subsystem-Type".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_TypeTooltip;
        } else if ("Subsystem-Name".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_NameTooltip;
        } else if ("Subsystem-Content".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ContentTooltip;
        } else if ("Deployed-Content".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_DepContentTooltip;
        } else if ("Preferred-Provider".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_PrefProviderTooltip;
        } else if ("Provision-Resource".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ProvisionResTooltip;
        } else if ("Subsystem-Description".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_DescriptionTooltip;
        } else if ("Subsystem-ExportService".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_SExportServicesTooltip;
        } else if ("Subsystem-ImportService".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_SImportServicesTooltip;
        } else if ("Subsystem-ManifestVersion".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_SVersionTooltip;
        } else if ("Deployment-ManifestVersion".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_DVersionTooltip;
        } else if ("Subsystem-Category".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_CategoryTooltip;
        } else if ("Subsystem-ContactAddress".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ContactAddressTooltip;
        } else if ("Subsystem-Copyright".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_CopyrightTooltip;
        } else if ("Subsystem-DocURL".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_DocURLTooltip;
        } else if ("Subsystem-Icon".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_IconTooltip;
        } else if ("Subsystem-Localization".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_Localization;
        } else if ("Subsystem-Vendor".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_Vendor;
        } else if ("Import-Package".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ImportPackTooltip;
        } else if ("Export-Package".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ExportPackTooltip;
        } else if ("Require-Bundle".equals(headerName)) { //$NON-NLS-1$
          return NLSMessages.ManViewerConfiguration_ReqBundleTooltip;
        }
      } catch (BadLocationException e) {
        // An offset outside the document gives no hover rather than an error.
        return null;
      }
      return null;
    }

    /**
     * The hover popup shows the editor's usual tooltip affordance text, such as how to give it
     * focus.
     */
    public IInformationControlCreator getHoverControlCreator() {
      return new IInformationControlCreator() {
        public IInformationControl createInformationControl(Shell parent) {
          return new DefaultInformationControl(parent, EditorsUI.getTooltipAffordanceString());
        };
      };
    }

    /**
     * Only annotations drawn in the text are counted.
     */
    protected boolean isIncluded(Annotation annotation) {
      return isShownInText(annotation);
    }
  };
}

/*
 * Shows an editor page whose body holds an optional error message and a hyperlink, both driven by
 * the EditorError last passed to setError. setError may come before or after the widgets exist:
 * update does nothing while the label is missing or disposed, and fillBody calls it once the
 * widgets are built, so a stored error is shown either way. Link events go to the listener of
 * whichever error is current when the event fires.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;

import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class TransitionPage extends AbstractBuilderPage {

  private static final String PAGE_ID = "transition_page";

  private Label errorLabel;
  private Hyperlink errorLink;

  /**
   * Current error; null hides both the label and the link.
   */
  private ImageDescriptionEditor.EditorError error;

  public TransitionPage(FormEditor editor) {
    super(editor, PAGE_ID, NLSMessages.ImageDescriptionEditor_Overview_Title);
  }

  public void setError(ImageDescriptionEditor.EditorError error) {
    this.error = error;
    update();
  }

  @Override
  protected void fillBody(IManagedForm managed_form, FormToolkit toolkit) {
    Composite body = managed_form.getForm().getBody();
    body.setLayout(FormLayoutFactory.createFormGridLayout(false, 1));

    Composite errorControl = toolkit.createComposite(body);
    // Two columns: the message label on the left and the link filling the rest, with the separator
    // below spanning both.
    errorControl.setLayout(new GridLayout(2, false));
    errorControl.setLayoutData(new GridData(GridData.FILL_BOTH));

    errorLabel = toolkit.createLabel(errorControl, "");
    errorLabel.setLayoutData(new GridData(1));

    errorLink = toolkit.createHyperlink(errorControl, "", SWT.NONE);
    errorLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Each callback looks up the listener when the event fires, so a later setError reroutes
    // events without re-registering; with no error or no listener the event is dropped.
    errorLink.addHyperlinkListener(new IHyperlinkListener() {

			public void linkExited(HyperlinkEvent e) {
				IHyperlinkListener listener = getListener();
				if(listener != null) {
					listener.linkExited(e);
				}
			}

			public void linkEntered(HyperlinkEvent e) {
				IHyperlinkListener listener = getListener();
				if(listener != null)
					listener.linkEntered(e);
			}

			public void linkActivated(HyperlinkEvent e) {
				IHyperlinkListener listener = getListener();
				if(listener != null)
					listener.linkActivated(e);
			}
		});

    Label sep = new Label(errorControl, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gd_sep = new GridData(GridData.FILL_HORIZONTAL);
    gd_sep.horizontalSpan = 2;
    sep.setLayoutData(gd_sep);

    // Applies any error that was set before the page body was created.
    update();
  }

  @Override
  protected Image getImage() {
    return UIResources.getImage(UIResources.IMAGE_DESCRIPTION_ICON);
  }

  private void update() {
  	if(errorLabel == null || errorLabel.isDisposed()) {
      return;
    }

  	// Only a null message hides the label; an empty but non-null message leaves it visible.
  	errorLabel.setText(error != null && error.message != null ? error.message : "");
    errorLabel.setVisible(error != null && error.message != null);

    errorLink.setText(error != null && error.link != null ? error.link : "");
    errorLink.setVisible(error != null && error.link != null);

    // Lays the form out again so the changed text and visibility take effect.
    getManagedForm().getForm().layout(true, true);
  }

  private IHyperlinkListener getListener() {
  	// Reads the field once so the null check and the returned listener come from the same error.
  	ImageDescriptionEditor.EditorError tmp = error;
  	return tmp != null ? tmp.listener : null;
  }
}

package com.zalnoren.tools.rlauncher.dialogs;

import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.delegate.LaunchProcess;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * <code>RestartVMDialog</code> is a dialog for asking user whether
 * to restart the currently started VMs.
 */
public final class RestartVMDialog extends IconAndMessageDialog {

	/**
	 * <code>CODE_RESTART</code> This return code signifies that the
	 * launches should be terminated and new ones created.
	 */
	public static final int CODE_RESTART = 0;

	/**
	 * <code>CODE_CANCEL</code> This return code signifies that the
	 * launches should remain as they are.
	 */
	public static final int CODE_CANCEL = 1;

	/**
	 * <code>CODE_CONTINUE</code> This return code signifies to continue
	 * launch process.
	 */
	public static final int CODE_CONTINUE = 2;

	/**
	 * The label arrays and the return-code arrays are parallel. Entry i of one pairs with entry i
	 * of the other, so reorder both together.
	 */
	private static final String BUTTONS_WITH_CONTINUE[] = {
			NLSMessages.DialogsConstants_Button_Text_Continue,
			NLSMessages.DialogsConstants_Button_Text_Restart,
			NLSMessages.DialogsConstants_Button_Text_Cancel };

	private static final int RETURN_CODES_WITH_CONTINUE[] = { CODE_CONTINUE,
			CODE_RESTART, CODE_CANCEL };

	private static final String BUTTONS_WITHOUT_CONTINUE[] = {
			NLSMessages.DialogsConstants_Button_Text_Restart,
			NLSMessages.DialogsConstants_Button_Text_Cancel };

	private static final int RETURN_CODES_WITHOUT_CONTINUE[] = { CODE_RESTART,
			CODE_CANCEL };

	/** the dialogs initial width */
	public static final int SHELL_WIDTH = 200;

	/** <code>true</code> if a Continue button is shown */
	private final boolean bEnabledLaunchButton;

	/** the launch process with which to restart the VM */
	private final LaunchProcess launchProcess;

	private Label messageLabel;

	private int[] returnCodes;

	private final boolean confirmForceRestart;

	private Font bold;

	/**
	 * Creates a <code>RestartVMDialog</code> to query whether the
	 * selected launch configuration shall be restarted. The dialog is always
	 * resizable.
	 * 
	 * @param parentShell
	 *            provide a parent <code>Shell</code>
	 * @param bEnabledLaunchButton
	 *            if <code>true</code> creates a Continue button, else not
	 * @param launchProcess
	 *            with which to restart the VM
	 * @param confirmForceRestart
	 *            <code>true</code> for info message at VM restart
	 */
	public RestartVMDialog(Shell parentShell, boolean bEnabledLaunchButton,
			LaunchProcess launchProcess, boolean confirmForceRestart) {
		super(parentShell);
		// SWT.RESIZE makes the dialog resizable, as the constructor doc states.
		setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.TITLE | SWT.RESIZE
				| SWT.APPLICATION_MODAL);
		this.bEnabledLaunchButton = bEnabledLaunchButton;
		this.launchProcess = launchProcess;
		this.confirmForceRestart = confirmForceRestart;
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText("Restart VM");// TODO nls
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		// Two columns: the warning image on the left, the message composite on the right.
		gl.numColumns = 2;
		innerComposite.setLayout(gl);
		formatDialogMessage(innerComposite);
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Creates the buttons for this dialog, either Continue, Restart and Cancel
	 * or Restart and Cancel
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		String[] buttons = null;
		if (bEnabledLaunchButton) {
			buttons = BUTTONS_WITH_CONTINUE;
			returnCodes = RETURN_CODES_WITH_CONTINUE;
		} else {
			buttons = BUTTONS_WITHOUT_CONTINUE;
			returnCodes = RETURN_CODES_WITHOUT_CONTINUE;
		}
		for (int i = 0; i < buttons.length; i++) {
			// Each button id is its return code, so buttonPressed can hand the id straight to
			// setReturnCode. Passing true for every button leaves the last one created, Cancel, as
			// the shell's default.
			createButton(parent, returnCodes[i], buttons[i], true);
		}
	}

	private void formatDialogMessage(Composite parent) {
		Image image = getImage();
		if (image != null) {
			Label imageLabel = new Label(parent, SWT.NONE);
			image.setBackground(imageLabel.getBackground());
			imageLabel.setImage(image);
			GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER)
					.applyTo(imageLabel);
		}
		Composite msgComposite = new Composite(parent, SWT.NONE);
		msgComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		msgComposite.setLayout(gl);
		formatMessage(msgComposite);
	}

	private void formatMessage(Composite parent) {
		// bold message
		Label label = new Label(parent, SWT.NONE);
		label.setText(NLSMessages.DialogsConstants_Warning_Text);
		// The dialog owns this font and disposes it in close(). The label uses it until then.
		bold = getBoldFont(label.getFont());
		label.setFont(bold);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.FILL)
				.applyTo(label);
		// confirmation message
		String launchesToBeTerminated = getCurrentLaunchesNames();
		String dialogMessage = "";
		if (confirmForceRestart) {
			dialogMessage = NLSMessages.DialogsConstants_Confirm_Foce_Restart;
		} else {
			// With Continue enabled, the Continue-mode text and a trailing space fill the
			// placeholder. Otherwise it is empty.
			dialogMessage = NLS
					.bind(NLSMessages.DialogsConstants_Change_Arguments,
							bEnabledLaunchButton ? (NLSMessages.DialogsConstants_Continue_VM_Mode + " ")
									: "");
		}

		// Add the list of launches to be terminated only when another running launch exists.
		if (!launchesToBeTerminated.equals("")) {
			dialogMessage += NLS.bind(
					NLSMessages.DialogsConstants_Configs_To_Be_Terminated,
					launchesToBeTerminated);
		}
		messageLabel = new Label(parent, SWT.WRAP);
		messageLabel.setText(dialogMessage);
		// A width hint of 300 dialog units makes the wrapping label break lines at that width
		// instead of widening the dialog.
		GridDataFactory
				.fillDefaults()
				.align(SWT.FILL, SWT.BEGINNING)
				.grab(true, false)
				.hint(convertHorizontalDLUsToPixels(300), -1)
				.applyTo(messageLabel);
	}

	/**
	 * Gets litst of currently active RemoteOSGi launches
	 * 
	 * @return the list of currently active launche configuration names
	 *         separated by ","
	 */
	private String getCurrentLaunchesNames() {
		String result = "";
		// Lists only the unterminated LaunchProcess entries of this launch, leaving out this
		// dialog's own process. For example, two others named A and B give "A, \nB". The result is
		// empty when none exist.
		IProcess[] processes = launchProcess.getLaunch().getProcesses();
		for (int i = 0; i < processes.length; i++) {
			// append running processes
			if (!processes[i].isTerminated()) {
				if (launchProcess.equals(processes[i])) {
					// dont add the "current" process
				} else if (processes[i] instanceof LaunchProcess) {

					if (result.length() > 0) {
						result += ", \n";
					}
					result += ((LaunchProcess) processes[i]).getConfiguration()
							.getName();
				}
			}
		}

		return result;
	}

	/**
	 * Notifies that the button with the specified id has been pressed and sets
	 * the return code accordingly
	 */
	protected void buttonPressed(int buttonId) {
		// Button ids equal the return codes, so no mapping is needed.
		setReturnCode(buttonId);
		close();
	}

	/**
	 * Creates and returns a font that is based on the given font and that has a
	 * bold style.
	 * 
	 * @param font
	 *            the base font
	 * @return the bold font
	 */
	public static Font getBoldFont(Font font) {
		// Each FontData keeps its name and height and adds SWT.BOLD to its style. The caller owns
		// the returned Font and must dispose it. Display.getCurrent() is null off the UI thread,
		// so call this from the UI thread.
		FontData[] data = font.getFontData();
		FontData[] boldData = new FontData[data.length];
		for (int i = 0; i < data.length; i++) {
			FontData fontData = data[i];
			boldData[i] = new FontData(fontData.getName(),
					fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
		}
		return new Font(Display.getCurrent(), boldData);
	}

	protected Point getInitialSize() {
		Point shellSize = super.getInitialSize();
		// Width is at least SHELL_WIDTH dialog units, or wider if the contents need it. Height is
		// left as computed.
		return new Point(Math.max(convertHorizontalDLUsToPixels(SHELL_WIDTH),
				shellSize.x), shellSize.y);
	}

	protected Image getImage() {
		return getWarningImage();
	}

	public int getReturnCode() {
		int code = super.getReturnCode();
		// the abnormal Dialog close return code 
		if (code < -1) {
			code = CODE_CANCEL;
		}

		return code;
	}

	public boolean close() {
		// Disposes the font from formatMessage. Nulling it makes a repeated close skip disposal.
		if (bold != null && !bold.isDisposed()) {
			bold.dispose();
			bold = null;
		}

		return super.close();
	}
}

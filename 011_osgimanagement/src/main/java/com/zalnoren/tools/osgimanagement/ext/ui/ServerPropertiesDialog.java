/*
 * Dialog for viewing or editing a remote configuration Server's name, address, authentication
 * type, user credentials, server ID and server password. createDialogArea lays the fields out in a
 * two-column grid and either wires them to modifyText for live validation or makes them read-only.
 * refresh copies the server into the fields and commit copies them back, converting between combo
 * labels and syncml auth-type values. Pressing OK schedules an UpdateServerOperation, and the
 * dialog closes only when that job reports an OK result.
 */
package com.zalnoren.tools.osgimanagement.ext.ui;

import com.zalnoren.tools.common.ui.dialogs.StatusLineDialog;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.logic.UpdateServerOperation;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public final class ServerPropertiesDialog extends StatusLineDialog implements
		ModifyListener, IJobChangeListener {

	/**
	 * The Server being shown; commit writes the field values into this same object, which
	 * getServer returns.
	 */
	private final Server server;
	/**
	 * When false, the fields are read-only, no modify listeners are added and validateInput does
	 * nothing.
	 */
	private final boolean isModificationEnabled;

	protected Text serverNameText;
	protected Text serverAddressText;
	protected Combo authenticationTypeCombo;
	protected Text userNameText;
	protected Text passwordText;
	protected Text serverIdText;
	protected Text serverPassText;

	public ServerPropertiesDialog(final Shell shell, Server server,
			boolean isModificationEnabled) {
		super(shell, "Server Data");
		this.server = server;
		this.isModificationEnabled = isModificationEnabled;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Server Data");
	}

	/**
	 * A null message becomes an OK status, and any other message becomes an error status.
	 */
	public void setErrorMessage(String errorMessage) {
		IStatus newStatus = Util.newStatus(errorMessage == null ? IStatus.OK
				: IStatus.ERROR, errorMessage, null);
		updateStatus(newStatus);
	}

	public Server getServer() {
		return server;
	}

	/**
	 * Runs after the controls exist, so an invalid starting state is reported before the user
	 * types anything.
	 */
	protected void initializeBounds() {
		super.initializeBounds();
		validateInput();
	}

	protected Control createDialogArea(Composite parent) {
		Composite control = (Composite) super.createDialogArea(parent);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent, IHelpContextIds.REGISTER_OMA_DM_SERVERS);
		((GridLayout) control.getLayout()).makeColumnsEqualWidth = false;
		((GridLayout) control.getLayout()).numColumns = 2;

		// Each group adds label and field pairs in order, so with two columns every label sits
		// left of its field. The groups must run before the listener or disable step, which
		// touches all seven controls.
		drawServerGroup(control);
		drawConnectionGroup(control);
		drawUserGroup(control);

		if (isModificationEnabled) {
			addModifyListeners();
		} else {
			disableFields();
		}
		applyDialogFont(control);

		// Starts with a clear status line; initializeBounds later replaces it with the real
		// validation result.
		updateStatus(Status.OK_STATUS);
		return control;
	}

	private void drawUserGroup(Composite dataComposite) {
		// user name
		Label userNameLabel = new Label(dataComposite, SWT.NONE);
		userNameLabel.setText("User name: ");

		userNameText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
		GridData lData = new GridData(GridData.FILL_HORIZONTAL);
		// Only this field has a width hint; because the other fields fill the same column, it sets
		// the preferred width of the whole field column.
		lData.widthHint = 180;
		userNameText.setLayoutData(lData);

		// password
		Label passwordLabel = new Label(dataComposite, SWT.NONE);
		passwordLabel.setText("User password: ");

		passwordText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE
				| SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// server id
		Label serverIdLabel = new Label(dataComposite, SWT.NONE);
		serverIdLabel.setText("Server ID: ");

		serverIdText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
		serverIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// server password
		Label serverPassLabel = new Label(dataComposite, SWT.NONE);
		serverPassLabel.setText("Server password: ");

		serverPassText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE
				| SWT.PASSWORD);
		serverPassText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void drawConnectionGroup(Composite dataComposite) {
		// authentication type
		Label serverAuthTypeLabel = new Label(dataComposite, SWT.NONE);
		serverAuthTypeLabel.setText("Authentication type: ");

		authenticationTypeCombo = new Combo(dataComposite, SWT.READ_ONLY);
		authenticationTypeCombo
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// fill out the authentication type possible values
		String[] items = new String[] { "Basic", "Digest", "HMAC", "SafeWord",
				"Secure ID", "X509" };
		authenticationTypeCombo.setItems(items);
		authenticationTypeCombo.select(0);
	}

	private void drawServerGroup(Composite dataComposite) {
		// server name
		Label serverNameLabel = new Label(dataComposite, SWT.NONE);
		serverNameLabel.setText("Sever name: ");

		serverNameText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
		serverNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// server address
		Label serverAddressLabel = new Label(dataComposite, SWT.NONE);
		serverAddressLabel.setText("Address: ");

		serverAddressText = new Text(dataComposite, SWT.BORDER | SWT.SINGLE);
		serverAddressText
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Checks only the field that changed. When that field passes, or another field changed, the
	 * whole form is revalidated so an older error on another field stays shown. Example: clearing
	 * the name shows the name error at once, while typing a user name re-runs all three checks.
	 */
	public void modifyText(ModifyEvent e) {
		IStatus status = Status.OK_STATUS;
		if (e.getSource() == serverNameText) {
			status = ServerDataValidator.validateServerName(serverNameText
					.getText());
		} else if (e.getSource() == serverIdText) {
			status = ServerDataValidator.validateServerId(serverIdText
					.getText());
		} else if (e.getSource() == serverAddressText) {
			status = ServerDataValidator
					.validateServerAddress(serverAddressText.getText());
		}

		// Identity comparison works because the validators return the OK_STATUS constant itself on
		// success.
		if (status == Status.OK_STATUS) {
			validateInput();
		} else {
			updateStatus(status);
		}
	}

	/**
	 * Stops at the first failure in the order name, address, ID, so only one error message shows
	 * at a time.
	 */
	protected void validateInput() {
		if (!isModificationEnabled) {
			return;
		}

		IStatus status = ServerDataValidator.validateServerName(serverNameText
				.getText());
		if (status == Status.OK_STATUS) {
			status = ServerDataValidator
					.validateServerAddress(serverAddressText.getText());
		}
		if (status == Status.OK_STATUS) {
			status = ServerDataValidator.validateServerId(serverIdText
					.getText());
		}
		updateStatus(status);
	}

	private void addModifyListeners() {
		userNameText.addModifyListener(this);
		passwordText.addModifyListener(this);
		serverIdText.addModifyListener(this);
		serverPassText.addModifyListener(this);
		authenticationTypeCombo.addModifyListener(this);
		serverNameText.addModifyListener(this);
		serverAddressText.addModifyListener(this);
	}

	private void disableFields() {
		userNameText.setEditable(false);
		passwordText.setEditable(false);
		serverIdText.setEditable(false);
		serverPassText.setEditable(false);
		authenticationTypeCombo.setEnabled(false);
		serverNameText.setEditable(false);
		serverAddressText.setEditable(false);

	}

	/**
	 * Null server values are shown as empty text; an unrecognized auth type matches no combo
	 * label, so the current selection stays.
	 */
	protected void refresh() {
		setText(serverNameText, server.getName());
		setText(serverAddressText, server.getTargetURI());
		setText(userNameText, server.getUsername());
		setText(passwordText, server.getPassword());
		setText(serverIdText, server.getServerId());
		setText(serverPassText, server.getServerPass());

		int itemCount = authenticationTypeCombo.getItemCount();
		String authTypeString = getAuthTypeString(server.getAuthType());
		if (authTypeString != null) {
			for (int i = 0; i < itemCount; i++) {
				if (authenticationTypeCombo.getItem(i).equals(authTypeString)) {
					authenticationTypeCombo.select(i);
					break;
				}
			}

		} else {
			authenticationTypeCombo.select(0);
		}
	}

	private static void setText(Text field, final String value) {
		field.setText(value != null ? value : "");
	}

	/**
	 * Maps a stored syncml auth-type value to its combo label, e.g. "syncml:auth-md5" gives
	 * "Digest"; unknown or null values give an empty string.
	 */
	private static String getAuthTypeString(String authTypeValue) {
		if ("syncml:auth-basic".equals(authTypeValue)) {
			return "Basic";
		} else if ("syncml:auth-md5".equals(authTypeValue)) {
			return "Digest";
		} else if ("syncml:auth-MAC".equals(authTypeValue)) {
			return "HMAC";
		} else if ("syncml:auth-safeword".equals(authTypeValue)) {
			return "SafeWord";
		} else if ("syncml:auth-securid".equals(authTypeValue)) {
			return "Secure ID";
		} else if ("syncml:auth-X509".equals(authTypeValue)) {
			return "X509";
		}

		return "";
	}

	/**
	 * Inverse of getAuthTypeString, turning a combo label back into its syncml value, with an
	 * empty string for any other text.
	 */
	private static String getAuthTypeValueFromInput(String authTypeString) {
		if ("Basic".equals(authTypeString)) {
			return "syncml:auth-basic";
		}
		if ("Digest".equals(authTypeString)) {
			return "syncml:auth-md5";
		}
		if ("HMAC".equals(authTypeString)) {
			return "syncml:auth-MAC";
		}
		if ("SafeWord".equals(authTypeString)) {
			return "syncml:auth-safeword";
		}
		if ("Secure ID".equals(authTypeString)) {
			return "syncml:auth-securid";
		}
		if ("X509".equals(authTypeString)) {
			return "syncml:auth-X509";
		}

		return "";
	}

	/**
	 * Writes every field into the shared Server object; the auth type is stored as its syncml
	 * value, so "HMAC" becomes "syncml:auth-MAC".
	 */
	protected void commit() {
		server.setName(serverNameText.getText());
		server.setTargetURI(serverAddressText.getText());
		server.setUsername(userNameText.getText());
		server.setPassword(passwordText.getText());
		server.setAuthType(getAuthTypeValueFromInput(authenticationTypeCombo
				.getText()));
		server.setServerId(serverIdText.getText());
		server.setServerPass(serverPassText.getText());
	}

	/**
	 * Sets OK as the return code but leaves the dialog open while the job runs in the background;
	 * done closes it on success, and on failure it stays open.
	 */
	protected void okPressed() {
		setReturnCode(OK);
		UpdateServerOperation job = new UpdateServerOperation(server);
		job.addJobChangeListener(this);
		job.schedule();
	}

	public void aboutToRun(IJobChangeEvent event) {
	}

	public void awake(IJobChangeEvent event) {
	}

	/**
	 * Job listeners may be called off the UI thread, so the close is run on the display thread
	 * with syncExec.
	 */
	public void done(IJobChangeEvent event) {
		if (event.getResult().isOK()) {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

				public void run() {
					close();
				}
			});
		}
	}

	public void running(IJobChangeEvent event) {
	}

	public void scheduled(IJobChangeEvent event) {
	}

	public void sleeping(IJobChangeEvent event) {
	}

}

/*
 * Adds a test entry to the installation menu and hands each chosen target to a TestToAction, which
 * saves open editors and then launches the selected tests on the target's framework in a
 * background job. A target is offered only when the item's processor advertises testing support
 * and the inherited capability check also passes.
 */
package com.zalnoren.tools.tee.internal.menu;

import com.zalnoren.tools.common.ui.installation.InstallToAction;
import com.zalnoren.tools.common.ui.installation.InstallToMenu;
import com.zalnoren.tools.common.ui.installation.InstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.tee.internal.NLSMessages;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;

/**
 * The submenu in the "Install in..." menu which is used to test this bundle
 * to a device.
 */
public final class TestMenu extends InstallToMenu {
	
	/**
	 * Constructor. 
	 */
	public TestMenu() {				
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param id String
	 */
	public TestMenu(final String id) {
		super(id);
	}

	@Override
	protected String getMenuText() {		
		return NLSMessages.TestMenu_Label;
	}
	
	@Override
	protected boolean isCapable(InstallationItemProcessor processor, List<InstallToAction.Mapping> installationMappings) {
		final Map props = processor.getProperties();
		if (props != null) {
			// The cast throws ClassCastException if the property holds a value that is not a
			// Boolean.
			final Boolean testingSupported = (Boolean) props.get("testing_supported");
			if (testingSupported != null) {
				return (testingSupported.booleanValue() && super.isCapable(processor, installationMappings));
			}
		}
		// A missing property map and a missing flag both mean no test entry is offered.
		return false;
	}
	
	@Override
	protected Action createInstallationAction(InstallationItemProcessor processor, InstallationTarget target, List<InstallToAction.Mapping> mappings) {
		return new TestToAction(target, processor, this.getSelection());
	}

}

/*
 * Offers for selection the workspace and target platform bundles that are not yet components of
 * the image model. initialize wraps each active plug-in model, optionally filtered by the target
 * platform filter manager, as a BundleModel and drops those the model already contains.
 * createContents then fills the selection panel with that list, so initialize must run first for
 * any items to appear.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.AbstractComponentSectionPanel;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class TargetBundlesPanel extends AbstractComponentSectionPanel
{
    /**
     * Stays null until initialize runs, and createContents checks for that.
     */
    private List<BundleModel> bundles;
    
    public void initialize(ImageDescriptionModel model, IRunnableContext context, IStatusHandler handler)
    {
        super.initialize(model, context, handler);
        
        List<BundleModel> modelBundles = model.getComponents(BundleModel.class);
        
        bundles = new ArrayList<BundleModel>();
        
        IPluginModelBase[] models = PDEUtils.getActiveBundles();
        
        TargetPlatformFilterManager filterManager = TargetPlatformFilterManager.getInstance();
        if (filterManager != null)
        {
            // When a filter manager exists only the bundles it keeps are offered; otherwise every
            // active bundle is a candidate.
            models = filterManager.filter(models);
        }
        
        for (IPluginModelBase m : models)
        {
            BundleModel bModel = ModelFactory.createBundle(m);
            // Exclusion relies on BundleModel equality between the new wrapper and the model's
            // existing bundle components.
            if (!modelBundles.contains(bModel))
            {
                bundles.add(bModel);
            }
        }
    }
    
    public Control createContents(Composite parent, boolean isMultiSelection)
    {
        SelectionPanel panel = (SelectionPanel) super.createContents(parent, isMultiSelection);
        panel.getViewer().setLabelProvider(new OSGILabelProvider());   
        
        // If initialize has not run, the panel is returned with no items.
        if (bundles != null)
        {
            panel.setItems(bundles.toArray());
        }
           
        return panel;
    }

    public String getComponentType()
    {
        return "Workspace and Target Platform Bundles";
    }
    
    public IStatus getStatus()
    {
        // Always reports OK, and carries only the prompt text to select bundles.
        return Activator.newStatus(IStatus.OK, NLSMessages.TargetBundlesPanel_SelectBundles, null);
    }
    
}

package com.zalnoren.tools.osgimanagement;

import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.Map;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the actions and images of a content type in the frameworks view. Providers are registered on the extension
 * point <code>com.zalnoren.tools.osgimanagement.contentTypeExtensions</code> (element <code>actionsProvider</code>).
 */
public interface ContentTypeActionsProvider {

  /**
   * Called once, before the other methods, with the tree of the view.
   */
  public void init(TreeViewer tree);

  /**
   * @return actions by the name of the common action they stand for, e.g. <code>PROPERTIES</code>; may be
   *         <code>null</code>
   */
  public Map getCommonActions();

  /**
   * Adds the provider's items to the view's toolbar, which has the group <code>unsigned</code>.
   */
  public void fillToolBar(ToolBarManager tbm);

  /**
   * Adds the provider's actions for the selection to the context menu, which has the groups <code>install</code>,
   * <code>default</code>, <code>actions</code> and <code>properties</code>.
   */
  public void menuAboutToShow(StructuredSelection selection, IMenuManager manager);

  /**
   * @return the image of a node of this content type, or <code>null</code> for other nodes
   */
  public Image getImage(Model node);

  /**
   * Called when the framework of the selection changes or its connection does.
   */
  public void updateEnabledState(Framework fw);
}

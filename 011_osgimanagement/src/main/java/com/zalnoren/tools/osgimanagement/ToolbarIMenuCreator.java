/*
 * A drop-down toolbar action that is its own menu creator. Each time the drop-down opens,
 * getMenu(Control) disposes the previous menu, brings every IStateAction up to date with the
 * tree's current selection, and fills a fresh menu with the actions in array order.
 */
package com.zalnoren.tools.osgimanagement;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * A toolbar item with a drop-down menu of actions; their state is updated from the tree's selection when the menu
 * opens.
 */
public class ToolbarIMenuCreator extends Action implements IMenuCreator {

  private final Action[] actions;
  private final TreeViewer tree;
  private Menu menu;

  public ToolbarIMenuCreator(Action[] actions, TreeViewer tree) {
    super("", AS_DROP_DOWN_MENU); //$NON-NLS-1$
    this.actions = actions;
    this.tree = tree;
    setMenuCreator(this);
  }

  public Menu getMenu(Control parent) {
    // Drops the menu built for the last opening, so each opening reads the selection anew.
    dispose();
    menu = new Menu(parent);
    for (Action action : actions) {
      if (action instanceof IStateAction) {
        ((IStateAction) action).updateState((IStructuredSelection) tree.getSelection());
      }
      // An index of -1 appends the item at the end of the menu.
      new ActionContributionItem(action).fill(menu, -1);
    }
    return menu;
  }

  public Menu getMenu(Menu parent) {
    // The action has no submenu form, so a caller asking for one gets null.
    return null;
  }

  public void dispose() {
    if (menu != null) {
      menu.dispose();
      menu = null;
    }
  }
}

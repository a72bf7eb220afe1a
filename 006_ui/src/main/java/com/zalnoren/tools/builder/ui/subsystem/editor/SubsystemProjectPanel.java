/*
 * Offers as candidate components each subsystem project in the workspace, except the project being
 * edited and those already listed among the image description's subsystem project components.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemProjectModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;

final class SubsystemProjectPanel extends AbstractSubsystemPanel {

  private final IProject currentProject;

  public SubsystemProjectPanel(IProject currentProject) {
    super();
    this.currentProject = currentProject;
  }

  @Override
  public void initialize(ImageDescriptionModel desc, IRunnableContext context, IStatusHandler handler) {
    // Existing components are compared with freshly created models through contains, so skipping
    // duplicates depends on SubsystemProjectModel equality, not identity.
    List<SubsystemProjectModel> models = desc.getComponents(SubsystemProjectModel.class);
    IProject[] projects = SubsystemUtil.getSubsystemProjects();
    // The capacity is an upper bound, because the current project and already-listed ones are
    // skipped.
    bundles = new ArrayList<>(projects.length);
    for (int i = 0; i < projects.length; i++) {
      // Excluding the edited project keeps a subsystem from offering itself as its own component.
      if (!projects[i].equals(currentProject)) {
        SubsystemProjectModel model = SubsystemUtil.createSubsystemProjectModel(projects[i]);
        if (!models.contains(model)) {
          ((List) bundles).add(model);
        }
      }
    }
  }

  @Override
  public String getComponentType() {
    return NLSMessages.SubsystemProjectPanel_ComponentType;
  }
}

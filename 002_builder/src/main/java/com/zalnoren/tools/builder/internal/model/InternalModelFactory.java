package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.builder.spi.ComponentProcessor;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Loads image descriptions: the XML elements are read by {@link DocumentHandler} and each one is
 * turned into its model by the component processor.
 */
public final class InternalModelFactory {

  private final ComponentProcessor processor;

  /**
   * @param processor the processor that creates the models of the loaded elements
   */
  public InternalModelFactory(ComponentProcessor processor) {
    this.processor = processor;
  }

  /**
   * Reads an image description.
   *
   * @param input the XML document
   * @param location the location of the description, may be <code>null</code>
   * @return the description model
   * @throws CoreException if the document cannot be read or its root is not a description
   */
  public ImageDescriptionModel loadDescription(InputStream input, String location) throws CoreException {
    DocumentHandler handler = new DocumentHandler(this);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      SAXParser parser = factory.newSAXParser();
      parser.parse(input, handler);
    } catch (Exception e) {
      throw BuilderPlugin.newException(IStatus.ERROR, "Failed to load image description " //$NON-NLS-1$
          + (location != null ? location : "") + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
    }
    ComponentBase root = handler.getRootElement();
    if (!(root instanceof ImageDescriptionImpl)) {
      throw BuilderPlugin.newException(IStatus.ERROR, "The document is not an image description: " //$NON-NLS-1$
          + (location != null ? location : root), null);
    }
    root.setLocation(location);
    return (ImageDescriptionModel) root;
  }

  /**
   * Creates the model of one loaded element.
   *
   * @param element the element as read
   * @return the model, or the element itself if the processor has none for it
   */
  public ComponentBase loadElement(ComponentBase element) {
    ComponentBase model = processor.loadComponent(element);
    return model != null ? model : element;
  }
}

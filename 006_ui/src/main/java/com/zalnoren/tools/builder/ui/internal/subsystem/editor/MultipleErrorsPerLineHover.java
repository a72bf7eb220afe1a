/*
 * Builds the ruler tooltip for one line by joining the messages of every marker annotation that
 * begins on it. Each message is trimmed, blank or missing ones are dropped, and each kept one is
 * followed by the system line separator. With no annotation model, or no message left, the result
 * is null.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.MarkerAnnotation;

final class MultipleErrorsPerLineHover implements IAnnotationHover {

  public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber) {
    IAnnotationModel model = sourceViewer.getAnnotationModel();
    if (model != null) {
      StringBuilder builder = null;
      Iterator<?> iter = model.getAnnotationIterator();
      IDocument document = sourceViewer.getDocument();
      while (iter.hasNext()) {
        Object object = iter.next();
        if (!(object instanceof MarkerAnnotation)) {
          continue;
        }
        MarkerAnnotation annotation = (MarkerAnnotation) object;
        Position position = model.getPosition(annotation);
        // An offset or length of -1 marks a position that no longer maps to the text, so that
        // annotation is skipped.
        if (position.getOffset() != -1 && position.getLength() != -1) {
          try {
            if (document.getLineOfOffset(position.getOffset()) != lineNumber) {
              continue;
            }
          } catch (BadLocationException e) {
            // no line - continue
            continue;
          }
          IMarker marker = annotation.getMarker();
          String message = marker.getAttribute(IMarker.MESSAGE, null);
          if (message == null) {
            continue;
          }
          message = message.trim();
          if (message.length() == 0) {
            continue;
          }
          if (builder == null) {
            builder = new StringBuilder();
          }
          builder.append(message); 
          builder.append(System.getProperty("line.separator"));
        }
      }
      // Example: two markers on the line give "first" + separator + "second" + separator.
      return builder != null ? builder.toString() : null;
    }
    return null;
  }
}

/*
 * Builds the manifest formatter and does its text work. The single strategy queues each document
 * and partition it is handed. It widens the partition to whole headers through the lines that
 * start with a space, then rewrites that range with formatHeaders. formatHeaders joins
 * continuation lines and rebuilds each header from its comma clauses. formatClause rebuilds each
 * clause from its ';' parts. split and indexOutsideQuotes find only separators outside double
 * quotes, so "[1,2)" stays one value.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.IFormattingStrategy;
import org.eclipse.jface.text.formatter.IFormattingStrategyExtension;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;

/**
 * Creates the formatter of subsystem and deployment manifests. It writes one header per line as
 * "Name: value"; a header of several clauses gets one clause per continuation line, e.g.
 * "Subsystem-Content: a;version=1,\n b". Blanks around ';', '=' and ':=' are dropped and lines
 * that are no header are kept.
 */
public final class FormatterFactory {

  private FormatterFactory() {
  }

  public static MultiPassContentFormatter createManifestFormatter() {
    // Only a master strategy is set, for the default content type of the default partitioning; no
    // slave strategies are registered here.
    MultiPassContentFormatter formatter = new MultiPassContentFormatter(
        IDocumentExtension3.DEFAULT_PARTITIONING, IDocument.DEFAULT_CONTENT_TYPE);
    formatter.setMasterStrategy(new ManifestFormattingStrategy());
    return formatter;
  }

  /**
   * Formats whole header lines of a manifest text, using the given line delimiter.
   */
  static String formatHeaders(String text, String delimiter) {
    List<String> lines = new ArrayList<String>();
    // The -1 limit keeps trailing empty strings, so a text ending in a line break keeps its final
    // empty line and the output ends with the delimiter again.
    for (String line : text.split("\r\n|\r|\n", -1)) { //$NON-NLS-1$
      int last = lines.size() - 1;
      // A line starting with a space continues the header above it.
      if (line.startsWith(" ") && last >= 0 && lines.get(last).length() > 0) { //$NON-NLS-1$
        // Only the first space goes, e.g. "a;" and " b" join to "a;b". A leading space on the
        // first line or after an empty line stays, since there is nothing to join it to.
        lines.set(last, lines.get(last) + line.substring(1));
      } else {
        lines.add(line);
      }
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < lines.size(); i++) {
      if (i > 0) {
        sb.append(delimiter);
      }
      String line = lines.get(i);
      int colon = line.indexOf(':');
      // No colon, or a colon at the start, means no header: the line is kept verbatim, except that
      // a blank one becomes empty.
      if (colon <= 0) {
        sb.append(line.trim().length() == 0 ? "" : line); //$NON-NLS-1$
        continue;
      }
      sb.append(line.substring(0, colon).trim()).append(": "); //$NON-NLS-1$
      // The first colon ends the name; clauses are split at commas outside quotes, and empty
      // clauses, e.g. after a trailing comma, are dropped below.
      List<String> clauses = split(line.substring(colon + 1), ',');
      boolean first = true;
      for (String clause : clauses) {
        if (clause.length() == 0) {
          continue;
        }
        if (!first) {
          sb.append(',').append(delimiter).append(' ');
        }
        first = false;
        formatClause(sb, clause);
      }
      if (first) {
        // No clause was written, e.g. for "Name:" or "Name: ,", so the blank after the colon is
        // dropped and the line reads "Name:".
        sb.setLength(sb.length() - 1);
      }
    }
    return sb.toString();
  }

  private static void formatClause(StringBuilder sb, String clause) {
    List<String> parts = split(clause, ';');
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      if (i > 0) {
        sb.append(';');
      }
      int eq = indexOutsideQuotes(part, '=');
      if (eq <= 0) {
        sb.append(part);
        continue;
      }
      String name = part.substring(0, eq).trim();
      String op = "="; //$NON-NLS-1$
      // A ':' just before '=' makes a directive even with blanks between, e.g. "resolution
      // :=optional" gives the name "resolution" and the output "resolution:=optional".
      if (name.endsWith(":")) { //$NON-NLS-1$
        name = name.substring(0, name.length() - 1).trim();
        op = ":="; //$NON-NLS-1$
      }
      sb.append(name).append(op).append(part.substring(eq + 1).trim());
    }
  }

  /**
   * Splits at the separator where it is not inside double quotes, and trims the parts.
   */
  static List<String> split(String value, char separator) {
    List<String> parts = new ArrayList<String>();
    int start = 0;
    int index;
    while ((index = indexOutsideQuotes(value.substring(start), separator)) >= 0) {
      parts.add(value.substring(start, start + index).trim());
      start += index + 1;
    }
    // The rest after the last separator is always added, so the list is never empty: "" gives [""]
    // and "a," gives ["a", ""].
    parts.add(value.substring(start).trim());
    return parts;
  }

  private static int indexOutsideQuotes(String value, char c) {
    boolean quoted = false;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '"') {
        quoted = !quoted;
      } else if (ch == c && !quoted) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Formats the headers that the partition handed in by the formatter touches, as whole headers.
   */
  private static final class ManifestFormattingStrategy
      implements IFormattingStrategy, IFormattingStrategyExtension {

    private final LinkedList<IDocument> documents = new LinkedList<IDocument>();

    private final LinkedList<TypedPosition> partitions = new LinkedList<TypedPosition>();

    public void formatterStarts(IFormattingContext context) {
      // formatterStarts and format pair up in FIFO order: each format call takes the document and
      // partition queued by the oldest pending start.
      documents.addLast((IDocument) context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
      partitions.addLast((TypedPosition) context.getProperty(FormattingContextProperties.CONTEXT_PARTITION));
    }

    public void format() {
      IDocument document = documents.removeFirst();
      TypedPosition partition = partitions.removeFirst();
      if (document == null || partition == null) {
        return;
      }
      try {
        int first = document.getLineOfOffset(partition.getOffset());
        int last = document.getLineOfOffset(partition.getOffset() + partition.getLength());
        // Walk up to the header line of a continuation that the partition starts on, and down over
        // the continuations of the last header, so a header is never split.
        while (first > 0 && isContinuation(document, first)) {
          first--;
        }
        while (last + 1 < document.getNumberOfLines() && isContinuation(document, last + 1)) {
          last++;
        }
        int start = document.getLineOffset(first);
        IRegion lastLine = document.getLineInformation(last);
        int length = lastLine.getOffset() + lastLine.getLength() - start;
        String text = document.get(start, length);
        String formatted = formatHeaders(text, TextUtilities.getDefaultLineDelimiter(document));
        // Replacing only on a difference leaves an already formatted range without any document
        // change.
        if (!formatted.equals(text)) {
          document.replace(start, length, formatted);
        }
      } catch (BadLocationException e) {
        // the document changed meanwhile: nothing to format
      }
    }

    private static boolean isContinuation(IDocument document, int line) throws BadLocationException {
      IRegion region = document.getLineInformation(line);
      return region.getLength() > 0 && document.getChar(region.getOffset()) == ' ';
    }

    public void formatterStops() {
      documents.clear();
      partitions.clear();
    }

    public void formatterStarts(String initialIndentation) {
    }

    public String format(String content, boolean isLineStart, String indentation, int[] positions) {
      return null;
    }
  }
}

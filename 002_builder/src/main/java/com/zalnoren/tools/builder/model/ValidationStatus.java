package com.zalnoren.tools.builder.model;

/**
 * <p>
 * Represents a status that is part of model validation. A status has severity
 * indication, message and element of the model which it is attached to.
 * </p>
 * <p>
 * Severity indicates the importance of the status. There are 3 severity
 * symbolic constants:
 * <ul>
 * <li> <code>ValidationStatus.ERROR</code> </li>
 * <li> <code>ValidationStatus.WARNING</code> </li>
 * <li> <code>ValidationStatus.OK</code> </li>
 * </ul>
 * These values can be used in a comparison to make difference between error
 * and warning for instance.
 * </p>
 * <p>
 * Message is a string that explains the reason for the occurrence of this
 * status object.
 * </p>
 */
public class ValidationStatus
{
  /**
   * Severity value that indicates that no problems have been detected.
   */
  public static final int OK      = 0;

  /**
   * Severity value that indicates that there is an insignificant problem, but
   * everything is OK.
   */
  public static final int WARNING = 2;

  /**
   * Severity value that indicates that there is a serious problem.
   */
  public static final int ERROR   = 4;

  private final int severity;

  private final String message; 

  private final Object element;

  /**
   * Severity is not checked, so any int is accepted. A null message prints as "null" in toString.
   */
  public ValidationStatus (final Object element, final int severity, final String message)
  {
    this.element = element;
    this.severity = severity;
    this.message = message;
  }

  public int getSeverity ()
  {
    return this.severity;
  }

  public String getMessage ()
  {
    return this.message;
  }

  public Object getElement ()
  {
    return this.element;
  }

  @Override
  public String toString ()
  {
    // For example, ERROR with message "bad path" gives "[ERROR] bad path".
    return "[" + getSeverityString(this.severity) + "] " + this.message;
  }

  private static String getSeverityString (final int severity)
  {
    switch (severity)
    {
      case OK:
        return "OK";

      case WARNING:
        return "WARNING";

      case ERROR:
        return "ERROR";

      // Values other than 0, 2 and 4 still print, e.g. 1 gives "UNKNOWN(1)".
      default:
        return "UNKNOWN(" + severity + ")";
    }
  }
}

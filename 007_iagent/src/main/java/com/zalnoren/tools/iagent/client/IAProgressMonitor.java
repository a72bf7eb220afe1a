/*
 * Callback contract for reporting a task's progress and reading or setting its cancellation flag.
 */
package com.zalnoren.tools.iagent.client;

public interface IAProgressMonitor {

    /**
     * Sentinel value of -1, distinct from any non-negative work amount.
     */
    public static final int UNKNOWN = -1;

    public void beginTask(String name, int totalWork);

    public void done();

    public boolean isCanceled();

    public void setCanceled(boolean value);

    public void setTaskName(String name);

    public void subTask(String name);

    public void worked(int work);

}

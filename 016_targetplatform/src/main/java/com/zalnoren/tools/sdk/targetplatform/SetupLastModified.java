package com.zalnoren.tools.sdk.targetplatform;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Job listener that sets the last modified time of the TP target file when the job completes
 * without an error.
 */
public class SetupLastModified extends JobChangeAdapter {

    /** The TP info whose target file is updated. */
    private final TPInfo tpinfo;

    /**
     * Creates new SetupLastModified with the TPInfo.
     * 
     * @param tpinfo
     *            - the TP info whose target file is updated
     */
    public SetupLastModified(final TPInfo tpinfo) {
        this.tpinfo = tpinfo;
    }

    @Override
    public void done(final IJobChangeEvent event) {
        final IStatus status = event.getResult();
        // Only ERROR severity blocks the stamp. OK, INFO, WARNING, CANCEL and a null result all
        // update the target file time.
        if (status == null || !status.matches(IStatus.ERROR)) {
            tpinfo.setLastModified();
        }
    }
}

package com.zalnoren.tools.osgimanagement.ext.ui;

public interface IHelpContextIds {

    /**
     * Every help context ID here is this prefix plus a suffix, e.g.
     * com.zalnoren.tools.mprm.eclipse.register_oma_dm_servers.
     */
    public static final String PREFIX = "com.zalnoren.tools.mprm.eclipse.";
    public static final String REGISTER_OMA_DM_SERVERS = PREFIX
            + "register_oma_dm_servers";
}

#!/bin/sh
# mBSA start script of the stand-in OSGi runtime installation (stubs/osgi-runtime), run in mbsa/bin of an image: it
# starts the stand-in mBSA (DeviceMbsa of stubs/mbsa, in ../lib) on the port of configs/linux/mbsap.comms.prs with the
# runtimes of configs/linux/mbsap.mbsmanager.prs, and keeps its process id for mbsa_stop.sh.
echo $$ > mbsa.pid
exec "${VM_HOME:+$VM_HOME/bin/}java" -cp ../lib/com.zalnoren.mbsa.jar com.zalnoren.mbsa.impl.core.DeviceMbsa configs/linux

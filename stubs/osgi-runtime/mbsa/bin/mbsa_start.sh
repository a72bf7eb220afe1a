#!/bin/sh
# mBSA start script of the stand-in OSGi runtime installation (stubs/osgi-runtime), run in mbsa/bin of an image: it
# starts the runtime that configs/linux/mbsap.mbsmanager.prs names (its server.sh) with the mBSA port of
# configs/linux/mbsap.comms.prs, and keeps its process id for mbsa_stop.sh.
MBSA_PORT=`sed -n 's/^comms\.tcp\.transport\.server\.port\.range\.start *= *//p' configs/linux/mbsap.comms.prs`
RUNTIME=`sed -n 's/^mbs\.manager\.rtc\.1\.working_dir *= *//p' configs/linux/mbsap.mbsmanager.prs`
export MBSA_PORT
echo $$ > mbsa.pid
exec sh "$RUNTIME/server.sh"

#!/bin/sh
# mBSA stop script of the stand-in OSGi runtime installation (stubs/osgi-runtime): ends what mbsa_start.sh started; the
# mBSA ends the runtime it runs.
[ -f mbsa.pid ] && kill `cat mbsa.pid` && rm mbsa.pid

#!/bin/sh
# Start script of the "jdk" VM of the stand-in OSGi runtime installation (stubs/osgi-runtime): the framework is the
# stand-in device agent (stubs/agent, in ../../../lib) on a free port; it installs and starts the image's bundles and
# answers, on the mBSA port MBSA_PORT that mbsa_start.sh passes (else on a free one), for the port it listens on.
cd "`dirname "$0"`"
set -- ../../../bundles/*.jar
[ -e "$1" ] || set --
exec "${VM_HOME:+$VM_HOME/bin/}java" -cp "../../../lib/*" com.zalnoren.tools.agent.Agent 0 "${MBSA_PORT:-0}" "$@"

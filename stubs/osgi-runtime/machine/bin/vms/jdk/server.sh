#!/bin/sh
# Start script of the "jdk" VM of the stand-in OSGi runtime installation (stubs/osgi-runtime), started by its mBSA: the
# framework is the stand-in device agent (stubs/agent, in ../../../lib) on a free port; it installs and starts the
# image's bundles and tells the mBSA at MBSA_PORT (if set) the port it listens on. VM_ARGS go to the JVM, and with VM_DEBUG_PORT
# it listens for a debugger there.
cd "`dirname "$0"`"
set -- ../../../bundles/*.jar
[ -e "$1" ] || set --
exec "${VM_HOME:+$VM_HOME/bin/}java" $VM_ARGS \
  ${VM_DEBUG_PORT:+-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=$VM_DEBUG_PORT} \
  -cp "../../../lib/*" com.zalnoren.tools.agent.Agent 0 "${MBSA_PORT:-0}" "$@"

#!/bin/bash
# Starts the plug-in suite in an Eclipse 4.34 (2024-12) runtime assembled from Maven Central jars.
#   ./run.sh ide [eclipse args]               the Eclipse IDE workbench with all the project's plug-ins (needs $DISPLAY)
#   ./run.sh <application id> [args]          a headless Eclipse application, e.g. org.eclipse.ant.core.antRunner
# The runtime, its configuration and (unless -data is given) the workspace live under target/eclipse.
# RUN_NO_BUILD=1 starts what target/eclipse already holds, without running Maven first.
set -euo pipefail
cd "$(dirname "$0")"; HERE=$PWD
JAVA=${JAVA:-java}
OUT=$HERE/target/eclipse; P=$OUT/plugins; BND=$HERE/target/tools/biz.aQute.bnd.jar
if [ $# -lt 1 ]; then echo "usage: $0 ide|<application id> [args]" >&2; exit 2; fi
APP=$1; shift
[ "$APP" = ide ] && APP=org.eclipse.ui.ide.workbench

bsn_of() {
  unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
    | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p'
}

# 1. Maven: the project's bundles, the pinned Eclipse jars -> target/eclipse/plugins, bnd -> target/tools
if [ -z "${RUN_NO_BUILD:-}" ]; then
  rm -rf "$P"; mvn -B -q package -DskipTests -pl '!it' >&2
fi
for j in [0-9][0-9][0-9]_*/target/*.jar stubs/*/target/*.jar; do
  [ -e "$j" ] && [ -n "$(bsn_of "$j")" ] && cp "$j" "$P/"
done

# 2. wrap the plain (non-OSGi) jars as bundles (Eclipse Orbit's job); Eclipse requires some by these names
name_of() {
  case $1 in
    batik-css) echo org.apache.batik.css ;;  batik-util) echo org.apache.batik.util ;;
    batik-i18n) echo org.apache.batik.i18n ;; batik-constants) echo org.apache.batik.constants ;;
    batik-shared-resources) echo org.apache.batik.shared.resources ;;
    xmlgraphics-commons) echo org.apache.xmlgraphics ;; xml-apis-ext) echo org.w3c.css.sac ;;
    ant) echo org.apache.ant ;; ant-launcher) echo org.apache.ant.launcher ;;
    junit) echo org.junit ;; hamcrest-core) echo org.hamcrest.core ;;
    commonmark) echo org.commonmark ;; commonmark-ext-gfm-tables) echo org.commonmark-gfm-tables ;;
    *) echo "$1" ;;
  esac
}
for j in "$P"/*.jar; do
  [ -n "$(bsn_of "$j")" ] && continue
  base=$(basename "$j" .jar); a=$(echo "$base" | sed -E 's/-[0-9].*$//'); v=${base#"$a"-}
  v=$(echo "$v" | sed -E 's/^([0-9]+)\.([0-9]+)\.0*([0-9]+).*/\1.\2.\3/; t; s/^([0-9]+)\.([0-9]+).*/\1.\2.0/; t; s/^([0-9]+).*/\1.0.0/')
  n=$(name_of "$a"); bnd=$HERE/runtime/wrap.bnd
  if [ "$a" = ant ]; then # org.eclipse.ant.core builds Ant's class path from the jars on org.apache.ant's Bundle-ClassPath
    bnd=$OUT/ant.bnd; cp "$HERE/runtime/wrap.bnd" "$bnd"; echo "Bundle-ClassPath: .,lib/ant.jar,lib/ant-launcher.jar" >> "$bnd"
    rm -rf "$OUT/ant"; mkdir -p "$OUT/ant/lib"; cp "$j" "$OUT/ant/lib/ant.jar"; cp "$HERE/target/tools/ant-launcher.jar" "$OUT/ant/lib/"
  fi
  "$JAVA" -jar "$BND" wrap -f -b "$n" -v "$v" -p "$bnd" -o "$P/wrapped.tmp" "$j" >&2
  [ "$a" = ant ] && (cd "$OUT/ant" && jar uf "$P/wrapped.tmp" lib/ant.jar lib/ant-launcher.jar)
  rm "$j"; mv "$P/wrapped.tmp" "$P/$n-$v.jar"
done

# 3. configuration/config.ini listing every bundle in plugins/ (paths relative to the framework jar)
entries=(); FW=; LAUNCHER=
for j in "$P"/*.jar; do
  n=$(basename "$j"); bsn=$(bsn_of "$j")
  case $bsn in
    org.eclipse.osgi) FW=$n; continue ;;                       # the framework itself
    org.eclipse.equinox.launcher) LAUNCHER=$j; continue ;;     # plain java launcher, not installed
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s='@2:start' ;;
    org.eclipse.core.runtime|com.zalnoren.tools.mbsalib) s='@start' ;;   # 010 registers the mBSA Core service
    *) s='' ;;
  esac
  entries+=("reference:file:$n$s")
done
mkdir -p "$OUT/configuration"
{ echo "osgi.framework=file:plugins/$FW"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.checkConfiguration=true"
  echo "eclipse.ignoreApp=false"
  printf 'osgi.bundles='; printf '%s,\\\n  ' "${entries[@]:0:${#entries[@]}-1}"; echo "${entries[-1]}"
} > "$OUT/configuration/config.ini"

# 4. start (equinox launcher -> EclipseStarter.run; exits with the application's code)
DATA=(-data "$OUT/workspace")
for a in "$@"; do [ "$a" = -data ] && DATA=(); done
exec "$JAVA" -Xmx2g -jar "$LAUNCHER" -install "$OUT" -configuration "$OUT/configuration" \
     "${DATA[@]}" -application "$APP" -nosplash -consoleLog "$@"

#!/usr/bin/env bash
# Starts the shell (MMShell) on a scratch copy of the shipped sample configuration in target/run,
# so that no tracked file changes. Options are handed to the shell: ./mmshell.sh -help
set -e
cd "$(dirname "$0")"
RUN=target/run
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
if [ ! -f "$RUN/mm.properties" ]; then
  mkdir -p "$RUN"
  cp -r config/. "$RUN/"
fi
# The plugin configuration is refreshed at each start; mm.properties and the keystore are kept.
cp -r config/plugins/. "$RUN/plugins/"
exec java -cp "target/classes:$(cat target/classpath.txt)" \
  -Dmmshell.dir="$RUN" -Dmm.properties="$RUN/mm.properties" -Dmmshell.plugins="$RUN/plugins" \
  com.brabelia.dqp.tools.mmshell.MMShell "$@"

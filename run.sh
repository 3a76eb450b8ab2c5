#!/usr/bin/env bash
# Builds the game and starts the SpeedDevils MIDlet in MicroEmulator's window.
# On a machine with no display: xvfb-run -a ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main SpeedDevils "$@"

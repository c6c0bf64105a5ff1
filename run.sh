#!/usr/bin/env bash
# Starts the program: the host stand-in (standin.Host) running the plug-ins on a scenario file.
# The plug-ins a calling app hands in, which the tests hold, are on its class path as well.
set -euo pipefail
scenario="$(realpath "$1")"
cd "$(dirname "$0")"
if [ ! -f plugins/target/classpath.txt ] || [ -n "$(find src stubs/src -newer plugins/target/classpath.txt -type f 2>/dev/null | head -1)" ]; then
    mvn -q -DskipTests package >&2
fi
exec java -cp "plugins/target/classes:plugins/target/test-classes:$(cat plugins/target/classpath.txt)" standin.Host "$scenario"

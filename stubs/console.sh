#!/bin/sh
# Starts the console that runs the app on Robolectric as a phone (stubs/java/stubs/console):
# stubs/console.sh [app|example]   ("example": the recording library's embedding example instead).
# Commands are read one a line from standard input; the screen is printed after each.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar-test/classes.jar:$(cat target/cp.txt)" stubs.console.Main "$@"

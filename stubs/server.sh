#!/bin/sh
# Starts the stand-in web service (stubs/java/stubs/server, see Main.java there) on 127.0.0.1.
# Options: --http PORT (8080) --ddp PORT (3000; repeat for more listeners, e.g. --ddp 80 for
# app-login links) --files DIR (stubs/server/files: invitation configurations and images).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/stubs-classpath.txt
exec java -cp "target/test-classes:target/classes:$(cat target/stubs-classpath.txt)" stubs.server.Main "$@"

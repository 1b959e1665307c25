#!/usr/bin/env bash
# Builds the SDK, starts the stand-in service (stubs/server) on localhost:8443 and runs the
# example app under Robolectric, which prints what the SDK put on its map.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp install -DskipTests
store="$PWD/target/example-server.p12"
mkdir -p target
mvn -B -q -ntp -f stubs/server/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/server.classpath"
java -cp "stubs/server/target/classes:$(cat target/server.classpath)" cn.zalleno.stub.server.StubServer 8443 "$store" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && break; sleep 0.2; done
mvn -B -q -ntp -f example/pom.xml test -Dexample.keystore="$store"

#!/usr/bin/env bash
# The start: runs the local server stand-in (stubs/server) as its own process on a loopback port,
# then launches the manifest's launcher activity under Robolectric (the host class StartHost),
# which lets the app route itself to its first settled screen, prints that screen's texts and
# saves target/screens/<Activity>.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-android-tools.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/test-classpath.txt)" localserver.LocalServer 0 > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q "listening on" target/server.log && break; sleep 0.2; done
ENDPOINT=$(sed -n 's/.*listening on //p' target/server.log)
PUSHER_HOST=$(sed -n 's/^Pusher host //p' target/server.log)
echo "Local server: $ENDPOINT, live feed on $PUSHER_HOST (log: target/server.log)"
mvn -B -q surefire:test -Dtest=StartHost -Dfenritec.api.endpoint="$ENDPOINT" -Dfenritec.pusher.host="$PUSHER_HOST" | grep -v '^\[Robolectric\]' || true

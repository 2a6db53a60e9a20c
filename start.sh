#!/usr/bin/env bash
# Starts the app here: the stand-ins of stubs/ on this machine, then MainActivity in Robolectric
# (the app's host here), which prints what its screen shows and where its screenshot is.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/ManagementServerStub.java 8081 &
python3 -m http.server 8082 --bind 127.0.0.1 --directory stubs/data 2>/dev/null &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
echo "data server stand-in: http://127.0.0.1:8082/messages.json"
mvn -q test -Dtest=MainActivityLauncher -Dmanagement.url=http://127.0.0.1:8081 2>&1 | grep -v '^\[Robolectric\] WARN'

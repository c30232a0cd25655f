#!/bin/sh
# Starts the app as its users do: builds it, then runs the PC stand-in (stubs/PcStandIn.java) and
# the emulated phone (PhoneHost under Robolectric) in one loopback-only network namespace.
# usage: scripts/start.sh SETTINGS IMAGE.jpg...
set -e
[ $# -ge 2 ] || { echo "usage: $0 SETTINGS IMAGE.jpg..."; exit 2; }
top=$(cd "$(dirname "$0")/.." && pwd)
mvn -q -B -f "$top/pom.xml" test-compile
"$top/scripts/bin/java" -version 2>/dev/null  # makes the namespace once, before both start
"$top/scripts/bin/java" "$top/stubs/PcStandIn.java" "$@" &
pc=$!
mvn -B -f "$top/pom.xml" surefire:test -Dtest=PhoneHost -DtrimStackTrace=false | grep --line-buffered -E '^(phone|pc)|ERROR|FAIL' || true
wait $pc

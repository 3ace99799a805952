#!/usr/bin/env bash
# Starts the app as a person runs it: builds it, starts the stand-in server of stubs/ on 127.0.0.1:18080,
# then SearchMIDlet in MicroEmulator's window (under Xvfb on :99 when there is no display).
# Saved state (RMS) is kept under target/emuhome, so a second start restores it.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=test -DoutputDirectory=target/lib
mkdir -p target/emuhome
if ! (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null; then
    java stubs/StandInServer.java 18080 > target/standin.log 2>&1 &
fi
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 -nolisten tcp > /dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
fi
exec java -Duser.home="$PWD/target/emuhome" -cp "target/lib/microemulator-2.0.4.jar:target/lib/kxml2-2.3.0.jar:target/classes" \
    org.microemu.app.Main --quit --propertiesjad search.jad com.nokia.mid.appl.search.SearchMIDlet "$@"

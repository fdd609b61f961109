#!/usr/bin/env bash
# Runs the app in Robolectric (the stand-in device, stubs/host/standin/Device.java) from its
# launcher, with the stand-in servers; what the user does comes on standard input, a command a line.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
exec java -Drobolectric.usePreinstrumentedJars=false $(cat target/host.args) \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" standin.Device

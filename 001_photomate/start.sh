#!/usr/bin/env bash
# Builds the app and starts it in MicroEmulator, on the large device, in a window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile
mkdir -p ~/.microemulator/filesystem/root1
exec java -cp "$(cat target/classpath.txt):target/photomate-1.0.jar" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad PhotoMate.jad com.sonyericsson.photomate.PhotoMate

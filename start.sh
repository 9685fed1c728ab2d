#!/usr/bin/env bash
# Builds the app, starts the module server stand-in on localhost:8347 and then the app in
# MicroEmulator, on the large device, in a window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=compile
classpath="$(cat target/classpath.txt):target/photomate-1.0.jar"
mkdir -p ~/.microemulator/filesystem/root1
java -cp "$classpath" host.ModuleServer 8347 stubs/modules &
server=$!
trap 'kill $server' EXIT
java -cp "$classpath" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml --impl org.microemu.cldc.file.FileSystem --impl host.KeepOpenHttp \
    --propertiesjad PhotoMate.jad com.sonyericsson.photomate.PhotoMate

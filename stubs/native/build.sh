#!/usr/bin/env bash
# Builds the stand-in for the native engine libandroidsdk.so (see androidsdk.c) into <outdir>.
# Usage: bash stubs/native/build.sh <outdir>   (x86_64 and aarch64 Linux; needs gcc and a JDK)
set -euo pipefail
out="${1:?usage: build.sh <outdir>}"
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libandroidsdk.so" "$(dirname "$0")/androidsdk.c" -lpthread

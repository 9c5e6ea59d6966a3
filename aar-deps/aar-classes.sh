#!/bin/bash
# aar-classes.sh TARGETDIR JAR_TOOL : extract classes.jar and libs/*.jar of every target/aar-files/*.aar
# into TARGETDIR/classes (this module's output, i.e. its jar).
set -euo pipefail
T=$1; JAR=$2
mkdir -p "$T/classes" "$T/aar-tmp"
stamp="$T/aar-tmp/.done"
[ -f "$stamp" ] && [ -z "$(find "$T/aar-files" -newer "$stamp" -name '*.aar')" ] && exit 0
for f in "$T"/aar-files/*.aar; do
  d="$T/aar-tmp/$(basename "$f" .aar)"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$f" classes.jar libs 2>/dev/null || true)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && "$JAR" xf "$j")
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
touch "$stamp"

#!/bin/bash
# aar-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK JAR_TOOL
# 1) unzip res/, AndroidManifest.xml, R.txt of each target/aar-files/*.aar into target/aars/<name>/
#    and rewrite the few aapt2-only constructs that Debian's aapt (v1) rejects
# 2) aapt: app res + every AAR's res against FRAMEWORK_RES_APK -> R.java for the app package and for
#    every AAR package (--extra-packages), and the resource APK target/resources.ap_
set -euo pipefail
B=$1; T=$2; FW=$3; JAR=$4
mkdir -p "$T/aars" "$T/generated-sources/aapt"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aars/$n"
  [ -d "$d" ] && [ ! "$f" -nt "$d" ] && continue
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$f" AndroidManifest.xml R.txt res 2>/dev/null || true)
  if [ -d "$d/res" ]; then
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>  (aapt v1: format on a framework attr = redefinition)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 rejects forward @id/ references in layouts (aapt2 allows them): declare up front every id
    # of the AAR's R.txt that its values do not already declare
    if [ -f "$d/R.txt" ]; then
      mkdir -p "$d/res/values"
      declared=$(cat "$d"/res/values*/*.xml 2>/dev/null | grep -o '<item[^>]*type="id"[^>]*>' | sed -n 's/.*name="\([^"]*\)".*/\1/p' | sort -u | tr '\n' ' ' || true)
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        awk -v skip=" $declared " '$2=="id" && index(skip, " "$3" ")==0 {print "  <item type=\"id\" name=\""$3"\"/>"}' "$d/R.txt"
        echo '</resources>'; } > "$d/res/values/aar-res-ids.xml"
    fi
  fi
done
S_ARGS=(); PKGS=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${S_ARGS[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/aapt" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

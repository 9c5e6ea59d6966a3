#!/bin/bash
# stage.sh SRC_DIR EXCLUDE_LIST OUT_DIR : copies the Kotlin sources of SRC_DIR into OUT_DIR, less the files
# named (relative to SRC_DIR, one a line, '#' comments) in EXCLUDE_LIST: the files that do not compile yet.
set -euo pipefail
S=$1; L=$2; O=$3
rm -rf "$O"; mkdir -p "$O"
(cd "$S" && find . -type f -name '*.kt' | sed 's#^\./##' | sort) > "$O.all"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$L" | grep -v '^$' | sort -u > "$O.excluded" || true
comm -23 "$O.all" "$O.excluded" | while read -r f; do mkdir -p "$O/$(dirname "$f")"; cp "$S/$f" "$O/$f"; done
echo "staged $(comm -23 "$O.all" "$O.excluded" | wc -l) of $(wc -l < "$O.all") source files"

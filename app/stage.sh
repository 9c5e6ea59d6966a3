#!/bin/bash
# stage.sh SRC_DIR EXCLUDE_LIST OUT_DIR [PREFIX] : copies the Kotlin sources of SRC_DIR into OUT_DIR, less the files
# named in EXCLUDE_LIST (one a line, '#' comments): the files that do not compile yet. Lines name main sources
# relative to src/main/java; with PREFIX (e.g. test/), only the lines that start with it count, less the prefix.
set -euo pipefail
S=$1; L=$2; O=$3; P=${4:-}
rm -rf "$O"; mkdir -p "$O"
(cd "$S" && find . -type f -name '*.kt' | sed 's#^\./##' | sort) > "$O.all"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$L" | grep -v '^$' | if [ -n "$P" ]; then grep "^$P" | sed "s#^$P##"; else grep -v '^test/'; fi | sort -u > "$O.excluded" || true
comm -23 "$O.all" "$O.excluded" | while read -r f; do mkdir -p "$O/$(dirname "$f")"; cp "$S/$f" "$O/$f"; done
echo "staged $(comm -23 "$O.all" "$O.excluded" | wc -l) of $(wc -l < "$O.all") source files of $S"

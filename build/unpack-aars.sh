#!/usr/bin/env bash
# Unzips each AAR of $1 into $2/<file name>/ (Maven cannot unpack AARs itself).
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$2/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
done

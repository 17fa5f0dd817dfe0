#!/usr/bin/env bash
# Unzips every AAR's classes.jar (and its libs/*.jar) into one class folder: the libs module's jar.
set -euo pipefail
aars=$1 out=$2
mkdir -p "$out" "$aars/../aar-tmp"
for aar in "$aars"/*.aar; do
  tmp="$aars/../aar-tmp/$(basename "$aar" .aar)"
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
done
rm -f "$out"/module-info.class "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA

#!/usr/bin/env bash
# Unpacks each AAR copied to target/aar-files into target/aars/<name>/ (its res/ and manifest are
# read by aapt in the app module) and merges the classes.jar files into target/classes, or into
# target/test-libs for the test-only androidx.test AARs.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p aars classes test-libs
for aar in aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aars/$name" && mkdir -p "aars/$name"
  (cd "aars/$name" && jar xf "../../$aar")
  case "$name" in androidx.test.monitor-*) out=test-libs; rm -rf "aars/$name" ;; *) out=classes ;; esac
  if [ -f "aars/$name/classes.jar" ] || [ "$out" = test-libs ]; then
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$OLDPWD/$aar" classes.jar && jar xf classes.jar && rm classes.jar)
    cp -r "$tmp"/. "$out"/
    rm -rf "$tmp"
  fi
done

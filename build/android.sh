#!/usr/bin/env bash
# Puts the Android libraries (AARs) to use for javac and Robolectric, and compiles the resources with Debian's aapt:
# each AAR's classes (and libs/*.jar) go to target/aar-classes and target/classes, its res/ goes to aapt,
# aapt writes R.java for the app and every library package and the resource package target/resources.ap_.
# Usage: build/android.sh TARGET_DIR [--res-only OUT_DIR]
set -euo pipefail
T=$1; ROOT=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
OUT=${3:-$T}
list=$(ls "$T/aars" "$T/test-aars" 2>/dev/null)
if [ "$(cat "$T/aar/.done" 2>/dev/null)" != "$list" ]; then
  rm -rf "$T/aar" "$T/aar-classes"; mkdir -p "$T/aar" "$T/aar-classes" "$T/test-aar-classes"
  for dir in aars test-aars; do
    for f in "$T/$dir"/*.aar; do
      [ -e "$f" ] || continue
      n=$(basename "$f" .aar); d="$T/aar/$n"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      dest="$T/aar-classes"; [ "$dir" = test-aars ] && dest="$T/test-aar-classes"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    done
  done
  echo "$list" > "$T/aar/.done"
fi
if [ "${2:-}" != "--res-only" ]; then
  mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
  cp -r "$T/aar-classes/." "$T/classes/"; cp -r "$T/test-aar-classes/." "$T/test-classes/"
fi
res=(); pk=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pk[*]}")
mkdir -p "$OUT/generated-sources/r"
assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
  -I "$FW" -J "$OUT/generated-sources/r" --extra-packages "$extra" "${assets[@]}" -F "$OUT/resources.ap_"
if [ "${2:-}" != "--res-only" ]; then
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.sollaro.android.crypto\n' \
    "$T/resources.ap_" "$ROOT/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
fi

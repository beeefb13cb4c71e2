#!/usr/bin/env bash
# Unpacks the support aars (classes into target/classes) and compiles res/ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S=() P=()
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"; touch "$d"
  fi
  out="$T/classes"; case "$aar" in */androidx.test.*) out="$T/test-classes";; esac
  if [ -f "$d/classes.jar" ]; then unzip -qqou "$d/classes.jar" -x 'META-INF/*' -d "$out" 2>/dev/null; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
A=(); [ -d assets ] && A=(-A assets)
# Re-run aapt only when an input is newer than its output (keeps R.java stable on rebuilds).
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find AndroidManifest.xml res assets "$T/aar" -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  aapt package -f -m -J "$T/generated-sources/r" -M AndroidManifest.xml -S res "${S[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" "${A[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
fi

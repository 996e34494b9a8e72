#!/usr/bin/env bash
# Unzips each copied AAR's classes (and libs/*.jar) into this module's classes, test-only AARs
# into test-aar-classes, then makes R and the resource table with Debian's aapt from the app's
# resources (first), the stand-ins' and the AARs'.
# Usage: unpack-aars.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1; FW=$2; ROOT=$(cd "$(dirname "$0")/.." && pwd)
CLS=$T/classes; RES=$T/aar-res; TCLS=$T/test-aar-classes; GEN=$T/generated-sources/r
rm -rf "$RES" "$GEN" "$TCLS"; mkdir -p "$CLS" "$RES" "$TCLS" "$GEN"

unjar() { unzip -qqo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'; }

S=(); PKGS=(mah.production.ve com.synotor.jumpWeb com.jaygoo.widget com.zhihu.matisse ch.halcyon.squareprogressbar)
for aar in $(find "$T/aars" -name '*.aar' | sort); do
  d=$RES/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$CLS"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$CLS"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $(find "$T/test-aars" -name '*.aar' 2>/dev/null | sort); do
  d=$(mktemp -d); unzip -qo "$aar" classes.jar -d "$d" && unjar "$d/classes.jar" "$TCLS"; rm -rf "$d"
done
# Room, sqlite and atomicfu jars carry Kotlin 2.x module files that kotlinc 1.7 cannot read:
# merge their classes here and drop those module files.
for j in $(find "$T/merged-jars" -name '*.jar' 2>/dev/null | sort); do unjar "$j" "$CLS"; done
for m in "$CLS"/META-INF/*.kotlin_module; do
  [ -f "$m" ] || continue
  major=$(od -An -j4 -N4 -tu1 "$m" | awk '{print $4}')
  [ "${major:-0}" -ge 2 ] && rm -f "$m"
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v '^com.fuli.jianji$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" -S "$ROOT/stubs/res" "${S[@]}" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"

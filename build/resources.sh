#!/usr/bin/env bash
# Puts each AAR's classes on the class paths and builds R and the resource apk with Debian's aapt.
# Usage: resources.sh <build directory> <framework-res.apk>
set -euo pipefail
out=$1; framework=$2
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-res" "$out/generated-sources/r"

unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir="$out/aar-res/$name"
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads neither the short <id name="x"/> nor a declared android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  touch "$dir/.done"
}

for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

res=(-S src/main/res); packages=com.tapsdk.tapad
for aar in "$out"/aars/main/*.aar; do
  dir="$out/aar-res/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alvatix.kxmyhj
PROPS

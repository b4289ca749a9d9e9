#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: unpacks the AARs that Maven copied, puts their classes on the class
# path, makes R with Debian's aapt for the app and for each library package, and packs the compiled
# resources and the manifest for Robolectric (com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/libres" "$gen" "$target/test-classes/com/android/tools"
# aapt links against Android 14's framework resources, packed as an APK from Robolectric's jar.
framework=$target/framework/framework-res.apk
if [ ! -f "$framework" ]; then
  (cd "$target/framework" && unzip -qo android-all-14.jar AndroidManifest.xml resources.arsc 'res/*' -d res-apk &&
    cd res-apk && zip -qr ../framework-res.apk .)
fi
res=(-S "$base/src/main/res")
pkgs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  lib=$target/libres/$(basename "$aar")
  rm -rf "$lib" && cp -r "$aar/res" "$lib"
  # What aapt 1 refuses in newer library resources.
  find "$lib" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/s# format="[^"]*"##' {} +
  find "$lib" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  res+=(-S "$lib")
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -J "$gen" --extra-packages "$extra" -F "$target/app.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.mivavel.appclient
PROPS

#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin) in target/: unpacks each AAR's classes onto the class path,
# links the app's res with every AAR's res into R sources and a resource apk, and tells Robolectric
# where that apk and the manifest are. Arguments: the project's folder, framework-res.apk.
set -e
base=$1 framework=$2
rm -rf aar/x r; mkdir -p aar/x r classes test-classes/com/android/tools
res='' pkgs=''
for a in aar/test/*.aar; do
  n=$(basename "$a" .aar) d=aar/x/$n out=test-classes
  unzip -qo "$a" -d "$d"
  if [ -f "aar/main/$n.aar" ]; then
    out=classes
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  --extra-packages "${pkgs#:}" -I "$framework" -J r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties

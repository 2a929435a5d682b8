#!/bin/sh
# Android resources for the Maven build, run by exec-maven-plugin at generate-sources.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes
# into target/classes, packages src/main/res and every AAR's res/ with Debian's aapt
# (R.java for the app and each AAR package, plus the binary resource apk) and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -eu
T="${1:-$PWD/target}"
unpack() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
res="-S src/main/res" pkgs="" assets=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$d"; unpack "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unpack "$j" "$T/classes"; done
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    # aapt v1 (API 29) lacks what aapt2 accepts: <id name=> (lifecycle 2.3, savedstate 1.1),
    # a format on android: attrs (constraintlayout 2) and @id/ before its @+id/ (material 1.4)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
[ ! -d src/main/assets ] || assets="-A src/main/assets"
mkdir -p "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res $assets --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
rm -rf "$T/aar"   # copied afresh next build, so a changed version leaves no stale AAR behind

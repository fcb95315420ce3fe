#!/usr/bin/env bash
# What Maven has no plugin for: the AARs' classes on the class path, and aapt's R and resource package.
# Run by the exec plugin in generate-sources, from the project folder; each step is skipped when its inputs are unchanged.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android

# 1. Each AAR's classes.jar and libs/*.jar, unzipped into the class folder of its scope.
unpack() { # $1 = aar folder, $2 = class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    stamp=$T/android/$(basename "$aar").unpacked
    [ "$stamp" -nt "$aar" ] && [ -e "$2/.aars" ] && continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }
    done
    rm -rf "$tmp"; touch "$stamp" "$2/.aars"
  done
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

# 2. aapt: R for the app and for the libraries whose code needs theirs, and the resource package Robolectric reads.
inputs=$(find src/main/AndroidManifest.xml src/main/res src/main/assets $T/aars/main -type f 2>/dev/null | sort | xargs cat | md5sum || true)
if [ "$inputs" != "$(cat $T/android/aapt.md5 2>/dev/null)" ] || [ ! -e $T/android/resources.ap_ ]; then
  libres=(); pkgs=()
  for aar in $T/aars/main/*.aar; do
    d=$T/android/res/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$pkg" ]; then libres+=(-S "$d/res"); pkgs+=("$pkg"); fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $T/generated-sources/r/*
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.lorsanor \
    ${extra:+--extra-packages "$extra"} -J $T/generated-sources/r -F $T/android/resources.ap_
  echo "$inputs" > $T/android/aapt.md5
fi

# 3. Where Robolectric finds the manifest and the resources.
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/android/resources.ap_
android_custom_package=com.lorsanor
PROPS

#!/usr/bin/env bash
# The Android resource step of the Maven build (generate-sources): puts the classes of the unpacked
# AARs on the class path, links the app's resources with theirs through Debian's aapt, writes R and
# Robolectric's test_config.properties. See ../shared/ANDROID-BUILD.md for why each step is so.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
cd "$t"

# aapt 10 reads the framework table of android-all 14 (stored, not deflated).
if [ ! -f fw/framework.zip ]; then
  rm -rf fw/x && mkdir -p fw/x
  (cd fw/x && unzip -qo ../android-all-14.jar AndroidManifest.xml resources.arsc && zip -q0 ../framework.zip AndroidManifest.xml resources.arsc)
fi

res=() pkgs=()
mkdir -p classes test-classes generated-sources/r aar
for a in aarfiles/*.aar; do
  d=aar/$(basename "$a" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
done
for d in aar/*/; do
  d=${d%/}
  out=classes
  case $(basename "$d") in monitor*|espresso*) out=test-classes ;; esac
  if [ ! -f "$d/.done" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
  fi
done

mkdir -p assets
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay -I fw/framework.zip -F resources.ap_ -J generated-sources/r \
  --custom-package com.dalrolia.simpleimagegallery --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
PROPS

#!/usr/bin/env bash
# Android resource step of the Maven build (called by exec-maven-plugin, argument: target dir).
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on Maven's class path,
# compiles and links all resources with Debian's aapt2 into the resource APK that Robolectric reads,
# generates the libraries' R classes and keeps the ids of the committed R.java.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.talvivel.frontline
unpacked=$target/aar-unpacked
compiled=$target/res-compiled
generated=$target/generated-sources/r
rm -rf "$unpacked" "$compiled" "$generated"
mkdir -p "$unpacked" "$compiled" "$generated" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp"

libs=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$compiled/$name.zip"
    libs+=(-R "$compiled/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Test-only AARs (androidx.test and the like) go on the test class path.
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] && continue
  dir=$unpacked/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

aapt2 compile --dir "$root/src/main/res" -o "$compiled/app.zip"

# The committed R.java keeps its ids: each of its resources is pinned with --stable-ids.
awk -v pkg="$app_package" '
  /public static final class/ { type = $5 }
  /public static int [A-Za-z_0-9]+ = 0x/ { gsub(";", "", $6); print pkg ":" type "/" $4 " = " $6 }
' "$root/src/main/java/com/talvivel/mobile/R.java" > "$target/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${libs[@]}" -R "$compiled/app.zip" -A "$root/src/main/assets" \
  --custom-package com.talvivel.mobile --extra-packages "$extra" \
  --stable-ids "$target/stable-ids.txt" --java "$generated" -o "$target/resources.ap_"
# The app keeps its own committed R.java.
rm -f "$generated/com/talvivel/mobile/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.talvivel.mobile
EOF

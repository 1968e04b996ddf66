#!/bin/bash
# Unpacks the AARs that Maven copied (their classes.jar all into <aar dir>/classes), then builds
# R.java for the app's three packages and for every AAR that has resources, and the resource apk
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
# Usage: aapt.sh <AAR files folder> <unpack folder> <R output folder> <apk>
set -e
aar_files=$1; aar_dir=$2; r_dir=$3; apk=$4
cd "$(dirname "$0")/.."
rm -rf "$aar_dir" "$r_dir"; mkdir -p "$aar_dir/classes" "$r_dir"
res_args=(); pkgs=com.privenex.tafEventControl:com.privenex.taflib
for f in "$aar_files"/*.aar; do
  d=$aar_dir/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$aar_dir/classes"
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" --extra-packages "$pkgs" -F "$apk"

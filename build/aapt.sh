#!/bin/bash
# Build step run by pom.xml: unpacks every AAR that Maven copied, puts every unpacked AAR's classes where javac and surefire see them
# (target/classes), then makes R for the app and every AAR package, and target/resources.ap_,
# with Debian's aapt against Debian's framework-res.apk.
set -e
base=$1
aars=$2
classes=$base/target/classes
gen=$base/target/generated-sources/r
mkdir -p "$classes" "$gen"
for aar in $(find "$aars" -name '*.aar'); do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
done
res=()
packages=()
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(tr '\n' ' ' < "$manifest" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$base/target/resources.ap_"

#!/bin/sh
# Makes R.java and the resource table from src/main/res and the unpacked support-library AARs.
set -e
res=""; pkgs=""
for d in target/aar/*/; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_

#!/usr/bin/env bash
# Unpacks the aar dependencies, puts their classes on the compile path and makes R with Debian's aapt.
# Usage: android.sh <build dir> <classes dir>
set -euo pipefail
target=$1 classes=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
aar=$target/aar
mkdir -p "$classes" "$target/generated-sources/r"
res=() packages=com.evrovex.filemanager:com.evrovex.screensync.cast
for f in "$aar"/*.aar; do
  d=${f%.aar}
  stamp=$classes/.aar-$(basename "$d")
  if [ ! -f "$stamp" ] || [ "$f" -nt "$stamp" ]; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
    touch "$stamp"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    packages=$packages:$pkg
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evrovex.screensync.demo
PROPS

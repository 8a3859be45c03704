#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied into
# target/aars, puts the support library's classes into target/classes (androidx.test's monitor
# goes to target/aar-test for the tests), and has Debian's aapt make R.java for the app, the
# library and the support library, and the resource package that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-test" "$gen" "$target/test-classes/com/android/tools"
res=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$target/aar-res/$name
  rm -rf "$tmp" && mkdir -p "$tmp"
  unzip -qo "$aar" -d "$tmp"
  if [ "$name" = monitor ]; then
    cp "$tmp/classes.jar" "$target/aar-test/classes.jar"
    continue
  fi
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$target/classes" -x 'META-INF/*'
  case $name in
    appcompat-v7|support-compat|coordinatorlayout) res+=(-S "$tmp/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages io.lookback.sdk:android.support.v7.appcompat:android.support.compat \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=io.lookback.awesome
PROPS

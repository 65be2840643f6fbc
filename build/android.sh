#!/usr/bin/env bash
# Android part of the build, run by Maven at process-resources:
# 1. puts the classes.jar of every AAR that Maven copied to target/aar on the class path, by
#    unpacking it into target/classes (compile scope) or target/test-classes (test scope);
# 2. packages the manifest and src/main/res with Debian's aapt into target/resources.ap_;
# 3. writes the test_config.properties through which Robolectric finds both.
set -eu
cd "$(dirname "$0")/.."
base=$PWD
target=$base/target
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar -d "$tmp"
    unzip -q -o "$tmp/classes.jar" '*.class' -d "$2" || [ $? -eq 11 ]  # 11: a jar with no classes
    rm -rf "$tmp"
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vungle.dml_vungle
PROPS

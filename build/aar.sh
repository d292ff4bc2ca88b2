#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar, puts their classes on the build's class path,
# generates R with Debian's aapt against framework-res.apk, and builds the JNI mp3encoder stub.
set -euo pipefail
T=target
GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$GEN" "$T/native"
res_args=(); packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  case "$name" in
    androidx.test.*) continue;;   # test-only: surefire puts its classes.jar on the test class path
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/classes/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/classes/resources.ap_" src/main/AndroidManifest.xml \
  > "$T/test-classes/com/android/tools/test_config.properties"
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/jni/mp3encoder.c \
  -o "$T/native/libmp3encoder.so" -lmp3lame

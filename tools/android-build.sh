#!/usr/bin/env bash
# Makes the Android side of the build that Maven has no plugin for: unpacks the AARs, builds the
# resources and R classes with Debian's aapt2, points Robolectric at them, and builds the engine
# stand-in libClawApp from stubs/jni. Called by the pom in generate-sources: $1 basedir, $2 java.home.
set -euo pipefail
base=$1
jhome=$2
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
app_package=com.midara.game

rm -rf "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/native"

# AARs: unpack each, put its classes on the class path, compile its resources
overlays=()
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$t/classes" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    values=$dir/res/values/values.xml
    # API 29's framework has no android:lStar; core reads the generated index under the same name
    if [ -f "$values" ] && grep -q '<attr name="android:lStar"/>' "$values"; then
      sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$values"
    fi
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$t/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$t/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$t/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  -A "$base/src/test/assets" "$t/flat/app.zip" "${overlays[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app_package
PROPS

gcc -shared -fPIC -O1 -Wall -I"$jhome/include" -I"$jhome/include/linux" \
  -o "$t/native/libClawApp.so" "$base"/stubs/jni/*.c

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into target/classes, test AARs into
# target/test-classes), links the app's resources with theirs through Debian's aapt into R classes
# and a resource APK, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # unpack <aar> <classes dir>; prints the AAR's package when it has resources
  local name dir
  name=$(basename "$1" .aar); dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' >/dev/null || true; done
    # aapt (v1) reads neither <id> tags nor formats given to framework attributes, and API 29 lacks
    # android:lStar: a local attribute keeps its styleable index, unset as on devices before API 31
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
  fi
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  packages+=("$(unpack "$aar" "$target/classes")")
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" >/dev/null
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.nornevo.android' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.nornevo.android
EOF

#!/bin/sh
# Unpacks the support library AARs into target/classes and makes R and the resource package with Debian's aapt;
# the string build_date (yyyy-MM-dd) records the day of the build.
# Run by Maven in generate-sources (pom.xml); arguments: the project's base directory and the build directory.
set -e
base="$1"
t="${2:-$base/target}"
mkdir -p "$t/build-res/values" "$t/aar-classes" "$t/empty-sourcepath" "$t/classes" "$t/aar-unpacked" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
resdirs=""
pkgs="com.lanvino.common"
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/aar-classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs="$resdirs -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done
cp -r "$t/aar-classes/." "$t/classes/"
echo "<resources><string name=\"build_date\">$(date +%Y-%m-%d)</string></resources>" > "$t/build-res/values/build_date.xml"
aapt package -f -m -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$t/build-res" -A "$base/src/main/assets" $resdirs --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_custom_package=com.lanvino.voip
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

#!/bin/bash
# Build step run by Maven in generate-sources: unpacks each AAR that Maven copied to target/aar as
# ID.jar into target/aar/ID and puts the AAR's classes.jar in its place; then one aapt run over the app's and the libraries' resources writes R.java for the app and for
# each library, and packs the resources APK that Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")/.."
out=$PWD/target
res=(-S src/main/res)
pkgs=()
for f in "$out"/aar/*.jar; do
  d=${f%.jar}
  if unzip -l "$f" AndroidManifest.xml > /dev/null 2>&1; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"; cp "$d/classes.jar" "$f"
  fi
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evrelor.extrafm
PROPS

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, patches their
# resources for Debian's API 29 aapt, makes R for the app and the libraries, and tells Robolectric where
# the manifest and the resource package are.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aar-x
GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

if [ ! -f "$X/.done" ]; then
  rm -rf "$X"; mkdir -p "$X"
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for f in "$T"/aar/$scope/*.aar; do
      n=$(basename "$f" .aar)
      [ $scope = test ] && [ -f "$T/aar/main/$n.aar" ] && continue
      d=$X/$scope/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
      if [ -d "$d/res" ]; then
        # aapt v1 on API 29: drop folders for API 30 and above, spell bare <id/> as <item type="id"/>,
        # and stand a framework attribute in for android:lStar, which API 29 lacks (renamed back below).
        find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#android:lStar#android:fontVariationSettings#g' {} +
      fi
    done
  done
  touch "$X/.done"
fi

args=(); pkgs=()
for d in "$X"/main/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
find "$GEN" -name R.java -exec sed -i 's/ColorStateListItem_android_fontVariationSettings/ColorStateListItem_android_lStar/g' {} +

cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cc.zallarex.zentrale\n' \
  "$ROOT/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$cfg/test_config.properties"

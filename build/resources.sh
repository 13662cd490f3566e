#!/usr/bin/env bash
# Build step called by Maven (generate-sources): puts every unpacked AAR's classes beside the app's classes,
# runs Debian's aapt over the app's res and every AAR's res, writes the R classes of the app, of
# io.pellatro.mapwizesdk and of each library (one set of ids), the resource apk, and the file that tells
# Robolectric where that apk is.  Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
state=$( (cat "$target/aars.txt"; find "$base/build" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" \
  "$base/src/main/assets" -type f -printf '%p %T@\n' 2>/dev/null | sort || true) | md5sum)
if [ -f "$target/resources.ap_" ] && [ "$(cat "$target/resources.state" 2>/dev/null)" = "$state" ]; then
  exit 0  # nothing changed since the last run
fi
rm -rf "$aars" && mkdir -p "$aars"
(tr ':' '\n' < "$target/aars.txt"; echo) | while read -r aar; do
  [ -n "$aar" ] && unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
done
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=() packages=(io.pellatro.mapwizesdk)
for dir in "$aars"/*/; do
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Forms that Android 10's aapt does not read: <id> tags, a format given to a framework attribute,
    # and ids that a layout names before any file declares them.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.zenredor\n' "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
echo "$state" > "$target/resources.state"

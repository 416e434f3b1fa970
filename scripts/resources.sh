#!/usr/bin/env bash
# Resource step of the build (run by maven-antrun in generate-sources):
# puts each unpacked AAR's classes.jar into target/classes, links src/main/res with the AARs' res
# through Debian's aapt, generates R for the app and the libraries, and writes the
# test_config.properties through which Robolectric finds the resources.
set -euo pipefail
mkdir -p "$1"; target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res" "$target/classes/com/android/tools"
packages=() resdirs=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar) aar="$target/aars/$(basename "$file" .aar)"
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res="$target/aar-res/$name"
    rm -rf "$res"; cp -r "$aar/res" "$res"
    # three edits this aapt needs
    find "$res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' {} +
    find "$res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
assets="$root/src/main/assets"
mkdir -p "$target/assets"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  $( [ -d "$assets" ] && echo -A "$assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$( [ -d "$assets" ] && echo "$assets" || echo "$target/assets" )
android_resource_apk=$target/resources.ap_
android_custom_package=fr.galsavio.fr
PROPS

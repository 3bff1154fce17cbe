#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks each AAR's classes into target/classes,
# compiles and links the app's and the libraries' resources with Debian's aapt2 (keeping the ids of
# src/main/java/com/telvavo/cdm/R.java), compiles the libraries' R classes and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=$root/target
apk=$out/cdm.ap_
config=$out/test-classes/com/android/tools/test_config.properties
# Written last, so it marks a finished run; skipped while nothing it reads has changed since.
if [ -f "$config" ] && [ -z "$(find pom.xml scripts src/main/res src/main/AndroidManifest.xml src/main/java/com/telvavo/cdm/R.java -newer "$config")" ]; then
  exit 0
fi
rm -rf "$out/aar-x" "$out/res-flat" "$out/r-gen"
mkdir -p "$out/aar-x" "$out/res-flat" "$out/r-gen" "$out/classes" "$out/test-classes/com/android/tools"

packages=()
overlays=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk is API 29 and lacks android:attr/lStar (API 31): declare it locally instead.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    overlays+=(-R "$dir.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Stable ids from the committed R.java, e.g. "com.telvavo.cdm:string/app_name = 0x7f0e0001".
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); printf "com.telvavo.cdm:%s/%s = 0x%08x\n", type, $4, $6 }' \
  src/main/java/com/telvavo/cdm/R.java | sed 's/\(style\/[^ ]*\)_/\1./g' > "$out/stable-ids.txt"

# android:dataExtractionRules is API 31 too: aapt2 gets the manifest without it (Robolectric reads the
# whole manifest).
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$out/aapt2-manifest.xml"
aapt2 compile --dir src/main/res -o "$out/res-flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$out/aapt2-manifest.xml" --auto-add-overlay "${overlays[@]}" -R "$out/res-flat/app.zip" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$out/stable-ids.txt" \
  --java "$out/r-gen" -o "$apk"
rm "$out/r-gen/com/telvavo/cdm/R.java"
javac -nowarn -d "$out/classes" $(find "$out/r-gen" -name R.java)

cat > "$config" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$out/assets
android_resource_apk=$apk
android_custom_package=com.telvavo.cdm
PROPS

#!/usr/bin/env bash
# Puts the AARs' classes on the class path (Maven puts no AAR there) and links the app's and the libraries'
# resources with Debian's aapt: target/resources.ap_ and the libraries' R classes.
# Usage: android.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
libres=$target/libres
gen=$target/generated-sources/r
rm -rf "$libres" "$gen" "$target/aar"
mkdir -p "$libres" "$gen" "$target/classes" "$target/test-classes"
unpack() { # <aar files dir> <class output>
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$target/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$2"; done
  done
  return 0
}
unpack "$target/test-aar-files" "$target/test-classes"
rm -rf "$target/aar"
unpack "$target/aar-files" "$target/classes"
args=()
packages=()
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  cp -r "$aar/res" "$libres/$name"
  # This aapt knows neither <id name="x"/> in values nor the lStar attribute.
  find "$libres/$name" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  args+=(-S "$libres/$name")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^online\.telderia\.floravivo$' | paste -sd:)
# Debian's framework-res is API 29: aapt gets the manifest less the attributes and values that came later
# (Robolectric reads the whole manifest itself).
mkdir -p "$target/aapt"
sed -e '/android:dataExtractionRules=/d' -e 's/android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# The app keeps its given R.java.
rm -f "$gen/online/telderia/floravivo/R.java"

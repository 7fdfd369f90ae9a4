#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies left
# in target/aars, puts their classes where Maven's class paths already look (test-only AARs into
# target/test-classes), then packages the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_ for Robolectric and writes the libraries' R classes.
set -euo pipefail
base=$1 target=$2
aars=$target/aars gen=$target/generated-sources/r
rm -rf "$aars/x" "$gen"
mkdir -p "$aars/x" "$gen" "$target/classes" "$target/test-classes" "$target/aapt"
res=(-S "$base/src/main/res") pkgs=()
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$target/test-classes
  [ -f "$aars/main/$name.aar" ] && out=$target/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] || continue
  # aapt v1 knows Android 29's framework: rewrite <id> tags and drop the newer lStar attribute.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt cannot express the attributes newer than Android 29: it gets a filtered copy of the manifest.
sed -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="[^"]*"//' \
  "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay -m -M "$target/aapt/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The checked-in R.java stays the app's only R class.
rm -f "$gen/com/solvalor/whatsapp/R.java"

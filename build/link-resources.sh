#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and links the app's resources with theirs by aapt: target/getprint.ap_ for
# Robolectric, and the R classes of the AARs' packages under target/generated-sources/aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/aapt
mkdir -p "$target/aar" "$target/classes" "$gen"

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 takes ids only in the <item type="id"> form.
    [ -f "$dir/res/values/values.xml" ] &&
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.fragment's R is committed with the app's sources.
  [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
done

# aapt reads API 33's framework table (it declares android:lStar, which androidx.core uses).
framework=$target/framework/framework.apk
if [ ! -f "$framework" ]; then
  tmp=$target/framework/unpacked
  mkdir -p "$tmp"
  unzip -q -o "$target"/framework/android-all-*.jar resources.arsc AndroidManifest.xml -d "$tmp"
  (cd "$tmp" && zip -q -0 "$framework" resources.arsc AndroidManifest.xml)
fi

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -F "$target/getprint.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed src/main/java/net/ralsavio/getprint/R.java is the app's R.
rm -f "$gen/net/ralsavio/getprint/R.java"

#!/usr/bin/env bash
# Compiles the app's and the AARs' resources and the assets into target/aapt/resources.ap_ and R.java.
# Usage: aapt.sh <project dir> <target dir>
set -e
base=$1; target=$2
out=$target/aapt; gen=$target/generated-sources/aapt
mkdir -p "$out/fw-extra/res/values" "$gen"

# AAR values are aapt2-era: aapt1 reads <id name=".."/> only as <item type="id" name=".."/>.
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$target"/aar/*/res/values*/*.xml

# androidx.core uses android:lStar (API 31), missing from Debian's framework-res: give it at its public id.
echo '<manifest package="android"/>' > "$out/fw-extra/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$out/fw-extra/res/values/attrs.xml"
aapt package -f -x -M "$out/fw-extra/AndroidManifest.xml" -S "$out/fw-extra/res" -F "$out/fw-extra.apk"

# App res first (the first match wins), then test-only variants, then each AAR that has resources.
res=(-S "$base/src/main/res")
[ -d "$base/src/test/res" ] && res+=(-S "$base/src/test/res")
packages=()
for dir in "$target"/aar/*/; do
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -I "$out/fw-extra.apk" \
  -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }
grep -v 'is beyond type entryCount' "$out/aapt.log" || true

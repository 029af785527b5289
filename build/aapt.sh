#!/usr/bin/env bash
# Links src/main/res with the AARs' res through Debian's aapt (aapt1, against Android 10's framework-res.apk):
# writes R.java for the app, the SDK and every AAR package that has res, the resource APK that Robolectric
# loads, and com/android/tools/test_config.properties that points Robolectric at them.
# build/aar_res.py first rewrites the AARs' res where aapt1 can't read it.
set -euo pipefail
root=$1
target=$2
aars=$root/build/aars/target/aar-res
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
overlays=()
packages=(com.jalrolix.mochasdknew)
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$work/res/$name"
  overlays+=(-S "$work/res/$name")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
python3 "$root/build/aar_res.py" "$work"/res/*
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${overlays[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
find "$target/generated-sources/r" -name R.java -exec python3 "$root/build/aar_res.py" --r-java {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jalrolix.citizens.hanoi
PROPS

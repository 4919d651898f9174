#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AAR libraries' classes on the
# class paths, links the resources with Debian's aapt (R for the app and each library) and
# tells Robolectric where the linked resources are.
# Run by Maven (exec-maven-plugin) in generate-sources; $1 is the project folder.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" >/dev/null; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack "$target/aar/main" "$target/classes"
# test-only AARs (androidx.test:monitor, ...): those not already in main
for aar in "$target"/aar/test/*.aar; do
  if [ -e "$target/aar/main/$(basename "$aar")" ]; then rm -f "$aar"; fi
done
unpack "$target/aar/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd:)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=fr.velvaren.app
PROPS

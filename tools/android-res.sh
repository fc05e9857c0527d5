#!/usr/bin/env bash
# Links the app's resources with those of the support-library AARs through Debian's aapt,
# generates R, unpacks the AARs' classes and writes Robolectric's test_config.properties.
# Usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <aar dir> <classes dir>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then
            mkdir -p "$2"
            unzip -qo "$dir/classes.jar" -d "$2"
        fi
    done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"

res_args=()
packages=()
for aar in "$out"/aars/main/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# Assets: the project's own, plus what the build brings in from the npm registry.
mkdir -p "$out/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"
# mathjax.zip (unpacked by UnzipService): the es5 folder of npm's mathjax package.
if [ ! -f "$out/assets/mathjax.zip" ]; then
    rm -rf "$out/npm/mathjax" && mkdir -p "$out/npm/mathjax"
    (cd "$out/npm/mathjax" && npm pack --silent mathjax@3.2.2 >/dev/null && tar xzf mathjax-3.2.2.tgz)
    jar cfM "$out/assets/mathjax.zip" -C "$out/npm/mathjax/package/es5" .
fi
[ -f "$base/node_modules/jquery/dist/jquery.min.js" ] || (cd "$base" && npm install --no-audit --no-fund)
cp "$base/node_modules/jquery/dist/jquery.min.js" "$out/assets/"
mkdir -p "$out/assets/fonts"
cp /usr/share/fonts/opentype/opendyslexic/OpenDyslexic-Regular.otf "$out/assets/fonts/OpenDyslexic-Regular.ttf"

gen="$out/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" \
    -A "$out/assets" \
    -F "$out/resources.ap_"

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=air.net.hkedcity.apps.edbookshelf
PROPS

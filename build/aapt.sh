#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars (their classes onto the class path) and runs
# Debian's aapt over the app's resources and theirs: R for the app and every library package, the
# resource apk, and the test_config.properties through which Robolectric finds both.
set -euo pipefail
base=$1; target=$2; gen=$3
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$target/classes
    case $name in androidx.test.monitor-*) dest=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$target/tripr.ap_"
# The first commit holds its own com.minoto.tripr.Manifest.
rm -f "$gen/com/minoto/tripr/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/tripr.ap_
android_custom_package=com.minoto.tripr
PROPS

#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that the dependency plugin listed,
# links the resources with Debian's aapt (R.java for the app and each AAR, and the resource APK
# Robolectric reads), and makes the stand-in server's certificate when it is missing.
# Usage: android.sh TARGET_DIR KEYSTORE
set -euo pipefail
target=$1
keystore=$2
basedir=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# build-classpath writes a ':'-joined list with no trailing newline.
split() { tr ':' '\n' < "$1"; echo; }

res_args=()
packages=()
unpack() { # AAR_FILE CLASSES_DIR
    local aar=$1 out=$2 name dir
    name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
        touch "$dir/.unpacked"
    fi
    if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
    fi
}

runtime=$(split "$target/aars-runtime.txt" | sed '/^$/d')
for aar in $runtime; do unpack "$aar" "$target/classes"; done
for aar in $(split "$target/aars-test.txt" | sed '/^$/d'); do
    grep -qxF "$aar" <<<"$runtime" || unpack "$aar" "$target/test-classes"
done

# Only the runtime AARs' resources are linked with the app's.
aapt package -f -m -M "$basedir/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$basedir/src/main/res" "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -alias api -keyalg RSA -dname CN=api.example -ext SAN=dns:api.example,dns:operations.example,dns:operations-portal.example,dns:operations-api.example,dns:wizforwarding.example \
        -validity 3650 -storetype PKCS12 -storepass changeit -keystore "$keystore"
fi

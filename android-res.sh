#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml, exec-maven-plugin): unpacks the AARs that
# dependency:copy-dependencies put in target/aar, puts their classes on the class path, and builds
# the resource apk and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar/x" "$t/generated-sources/aapt"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"

res_args=()
packages=()
unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        d="$t/aar/x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$d/res" ] && [ "$2" = "$t/classes" ]; then
            # Debian's aapt does not know the <id name="x"/> shorthand.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

# A framework package aapt can read: android-all 14's resources.arsc and manifest.
rm -f "$t/aar/framework.zip"
unzip -qo "$t/aar/android-all-res.jar" resources.arsc AndroidManifest.xml -d "$t/aar/framework"
(cd "$t/aar/framework" && zip -q ../framework.zip resources.arsc AndroidManifest.xml)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$t/aar/framework.zip" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own committed R.java.
rm -f "$t/generated-sources/aapt/nz/co/renbelix/megaplus_pos_android_main/R.java"

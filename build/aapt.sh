#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar/<name>/,
# compiles the app's resources with theirs through Debian's aapt into target/aapt/app.apk (what
# Robolectric reads), writes the libraries' R classes, and puts the AARs' classes in target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=target/generated-sources/aapt
mkdir -p target/aapt "$GEN" target/classes

res_args=() packages=()
for dir in target/aar/*/; do
    dir=${dir%/}
    aar=$(ls "$dir"/*.aar)
    if [ ! -f "$dir/AndroidManifest.xml" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not know aapt2's <id name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F target/aapt/app.apk

# The committed R classes are the ones compiled
rm -f "$GEN/com/example/quizgoar/R.java" "$GEN/androidx/fragment/R.java"

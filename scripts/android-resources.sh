#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that target/aar-runtime.txt and target/aar-test.txt list into target/classes and
# target/test-classes, then links src/main/res with the AARs' resources through Debian's aapt
# against framework-res.apk: the library R classes go to target/generated-sources/aapt, the
# linked resources to target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/aar/ids/values"

runtime=$(tr ':' '\n' < "$T/aar-runtime.txt" | sed '/^$/d')
test_only=$(tr ':' '\n' < "$T/aar-test.txt" | sed '/^$/d' | grep -vxF -f <(echo "$runtime") || true)

res_args=()
unpack() { # an AAR, the folder its classes go to
    local dir="$T/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 can't read <id name="x"/> nor a format on an android: attribute.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
        res_args+=(-S "$dir/res")
    fi
}
for aar in $runtime; do unpack "$aar" "$T/classes"; done
for aar in $test_only; do unpack "$aar" "$T/test-classes"; done
find "$T/classes" "$T/test-classes" -name module-info.class -delete

# Library layouts use @id/x above its @+id/x: declare every such id once, with the lowest priority.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T/aar" --include='*.xml' | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/aar/ids/values/ids.xml"

# Each library package whose classes read an R class gets one.
packages=$(grep -raohE '(androidx|com/google|com/bumptech)/[A-Za-z0-9_/]+/R\$' "$T/classes" \
    | sed 's#/R\$$##; s#/#.#g' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$T/aar/ids" \
    -I "$FRAMEWORK" -J "$T/generated-sources/aapt" \
    --custom-package com.calvivex.log.aapt --extra-packages "$packages" \
    -F "$T/resources.ap_"
# The app's own R is the given src/main/java/com/calvivex/log/R.java.
rm -rf "$T/generated-sources/aapt/com/calvivex"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

#!/bin/sh
# Run by Maven (antrun, generate-sources) after copy-dependencies has put every AAR in target/aar:
# puts the AARs' classes in target/classes and, with Debian's aapt, makes the AndroidX R classes
# and the resource table that Robolectric reads.
set -e
cd target
rm -rf aar-x generated-sources/aapt && mkdir -p aar-x classes generated-sources/aapt
res=""
packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd classes && jar xf "../$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        # aapt of Android 10 with the API 29 framework reads neither <id name> nor android:lStar,
        # nor the API 31 attributes of values-v31.
        rm -rf "$dir"/res/values-v3*
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
# With --custom-package set to an AAR's package no R is made for the app, whose R.java is committed.
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package "${packages%%:*}" --extra-packages "${packages#*:}" \
    -J generated-sources/aapt -F resources.ap_

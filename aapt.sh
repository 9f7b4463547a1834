#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes on
# the class path, and has aapt package the app's resources with theirs for Robolectric. R classes are
# written for the library packages; the app's own R is the committed R.java.
set -eu
t=target
rm -rf "$t/aars" "$t/gen"
mkdir -p "$t/aars" "$t/gen" "$t/classes"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir="$t/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$t/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/gen" -F "$t/resources.ap_"
rm "$t/gen/id/zenvenor/app/R.java"
javac -d "$t/classes" $(find "$t/gen" -name R.java)

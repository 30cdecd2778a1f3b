#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that target/aars.txt lists, puts their classes
# into target/classes, and runs aapt to make R (app and libraries) and target/app.ap_ for Robolectric.
set -e
rm -rf target/aars target/gen
mkdir -p target/aars target/gen target/classes
libs=""
packages=""
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then libs="$libs -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $libs \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J target/gen -F target/app.ap_
javac -nowarn -encoding UTF-8 -d target/classes $(find target/gen -name '*.java')

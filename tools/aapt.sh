#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# links their resources with the app's (and its assets) into target/zgapp.ap_, which Robolectric
# reads, and writes the libraries' R classes. The committed cn/com/prinedor/zgapp/R.java stays the app's R.
set -e
cd "$(dirname "$0")/.."
res=() pkgs=()
mkdir -p target/classes
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
rm -rf target/r
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/r -F target/zgapp.ap_
rm target/r/cn/com/prinedor/zgapp/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)

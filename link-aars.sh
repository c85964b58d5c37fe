#!/bin/bash
# Puts each AAR's classes on the class path, and links the app's resources with those of androidx
# into target/resources.ap_, compiling androidx's R classes beside them.
set -e
cd target
rm -rf gen && mkdir -p gen classes
res=() pkgs=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    if [[ $aar == aar/androidx.* && -f $dir/res/values/values.xml ]]; then
        sed -i 's|<id name=|<item type="id" name=|' "$dir"/res/values/values.xml
        res+=(-S "$dir/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
javac -nowarn -d classes $(find gen -name '*.java')

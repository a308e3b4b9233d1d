#!/bin/bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that Maven copied to
# target/aar (their classes go where javac and the tests find them) and runs Debian's aapt on the
# app's and the AARs' resources, giving R.java for each package and the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes/com/android/tools $T/aar-test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=org.zenlatec.dialog
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/aar-test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=${aar%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            # exit code 11: the jar holds nothing but META-INF
            [ ! -f "$jar" ] || unzip -qqo "$jar" -x 'META-INF/*' -d $out >/dev/null || [ $? = 11 ]
        done
        [ $scope = main ] || continue
        pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.upyun.shangzhibo
PROPS

#!/bin/bash
# Makes R and target/resources.ap_ with Debian's aapt (packages aapt and android-framework-res).
# The AARs that maven-dependency-plugin copied to target/aar give their classes.jar (support
# libraries to target/classes, androidx.test ones to target/aar-test-classes) and their res.
set -e
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/aar-test-classes $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
pkgs=()
for aar in $(find $T/aar -name '*.aar' | sort); do
    d=$T/aar-res/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true
    case "$aar" in
        */androidx/*) out=$T/aar-test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$out" 
    if [ -d "$d/res" ] && [[ "$aar" != */androidx/* ]]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=seal.nfc
PROPS

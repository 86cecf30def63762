#!/bin/bash
# The Android part of the build that Maven has no plugin for, run by Maven in generate-sources:
# unpacks the AARs that Maven copied to target/aar, merges their classes.jar into target/aar/classes.jar, makes R.java and the resource
# apk with Debian's aapt2 against Debian's framework-res.apk, and writes Robolectric's
# test_config.properties. It also brings jQuery into the assets.
set -e
cd "$(dirname "$0")"
base=$(pwd)
aar=target/aar
out=target/android
mkdir -p $out/res target/generated-sources/r target/generated-test-resources/com/android/tools

for file in $aar/*.aar; do
    lib=$aar/$(basename "$file" .aar)
    # a newly unpacked AAR has its classes merged anew below
    [ -d "$lib" ] || { unzip -qo "$file" -d "$lib" && rm -f $aar/classes.jar; }
done
if [ ! -f $aar/classes.jar ]; then
    rm -rf $out/classes && mkdir -p $out/classes
    for jar in $aar/*/classes.jar; do
        (cd $out/classes && unzip -qo "$base/$jar")
    done
    jar cf $aar/classes.jar -C $out/classes .
fi

packages=""
for lib in $aar/*/; do
    name=$(basename "$lib")
    if [ -d "$lib/res" ] && [ ! -f $out/res/$name.zip ]; then
        aapt2 compile --dir "$lib/res" -o $out/res/$name.zip
    fi
    [ -f $out/res/$name.zip ] && libs="$libs -R $out/res/$name.zip"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    packages="$packages${packages:+:}$package"
done
# jQuery, which the thread page loads, comes from the npm registry.
[ -f src/main/assets/jquery-3.4.1.min.js ] || (cd target && npm pack -q jquery@3.4.1 >/dev/null &&
    tar xzf jquery-3.4.1.tgz -O package/dist/jquery.min.js > ../src/main/assets/jquery-3.4.1.min.js)
rm -f $out/app.zip
aapt2 compile --dir src/main/res -o $out/app.zip
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt2 link -o $out/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml $libs -R $out/app.zip $assets --auto-add-overlay \
    --java target/generated-sources/r --extra-packages "$packages"

cat > target/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=net.r401.yaruobbs
PROPS

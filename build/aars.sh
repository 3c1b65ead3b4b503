#!/bin/bash
# Brings the AARs that maven-dependency-plugin copied into target/aar into the build: their classes
# go where kotlinc and surefire look (target/classes, or target/test-classes for target/aar/test),
# and their resources, with the app's manifest, make the R classes and target/resources.ap_, the
# resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/../target"
res=()
packages=()
for scope in main test; do
    out=classes
    [ $scope = test ] && out=test-classes
    mkdir -p $out
    for aar in aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d $out
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # Debian's aapt is older than these resources: it wants ids as items and has no lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf generated-sources/r
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_ -J generated-sources/r
javac -nowarn -d classes $(find generated-sources/r -name R.java)

#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin listed
# (classes into target/classes, test-only ones into target/test-classes), links the app's
# and the AARs' resources with Debian's aapt into R.java and target/resources.ap_, and
# writes the test_config.properties that Robolectric reads them from.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" "$t/assets"
main_aars=$(tr ':' '\n' < "$t/aars-main.txt")
res_args=()
packages=()
for aar in $(tr ':' '\n' < "$t/aars-test.txt"); do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if grep -qxF "$aar" <<< "$main_aars"; then dest=$t/classes; else dest=$t/test-classes; fi
    [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && grep -qxF "$aar" <<< "$main_aars"; then
        # aapt 1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=id.web.smkn1telukkuantan.exam
EOF

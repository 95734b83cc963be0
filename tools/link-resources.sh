#!/usr/bin/env bash
# Links the app's resources with every AAR's (Debian's aapt against framework-res.apk), writes R for each
# package, puts the AARs' classes on the class paths (target/classes) and tells Robolectric where the
# linked resources are. Called by the pom at generate-sources: link-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1; build=$2
aars=$build/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aars" "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r"

for aar in "$build"/aar-files/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
done

res_args=(); packages=jp.co.prineza.myschedule.model
for dir in "$aars"/*/; do
    dir=${dir%/}
    # aapt 1 refuses <id name="x"/>; the same id as an <item> links.
    if [ -f "$dir/res/values/values.xml" ]; then
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
    # Material's time-picker layouts need ConstraintLayout's attributes, whose res does not link with
    # aapt 1 (duplicate attributes); the app shows no time picker, so those layouts are left out.
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec grep -l -E 'layout_constraint|@id/material_clock' {} + \
            | xargs -r rm -f || true
    fi
    if [ ! -f "$dir/.classes-copied" ] && [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$build/classes" -x 'META-INF/*'
        touch "$dir/.classes-copied"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$build/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.co.prineza.isoukai31
PROPS

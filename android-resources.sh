#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: takes the classes and resources
# out of each AAR, links the app's, Capacitor's and the AARs' resources with Debian's aapt
# (R classes and the resource APK), merges the assets and tells Robolectric where they are.
# Usage: android-resources.sh TARGET_DIR CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1 capacitor=$2 app=$(cd "$(dirname "$0")" && pwd)/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"
res=(-S "$app/res" -S "$capacitor/res") packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # API 29's framework-res.apk has no android:lStar (API 31), and aapt reads ids as items
        { grep -rl 'lStar' "$dir/res" || true; } | xargs -r sed -i '/lStar/d'
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g'
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager.R is one of the app's own sources
    if [ -n "$package" ] && [ "$package" != androidx.viewpager ]; then packages+=":$package"; fi
done
cp -r "$capacitor/assets/." "$app/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" -A "$target/assets" -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$packages"
# The app's R.java is one of its own sources, with the ids that res/values/public.xml keeps
rm -f "$target/generated-sources/r/com/evvilia/advisor/R.java"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/app.ap_
android_custom_package=com.evvilia.advisor
PROPS

#!/usr/bin/env bash
# Run by Maven at generate-sources; $1 is the target folder. Maven puts no AAR on a class path:
# this unzips each AAR's classes into target/classes (androidx.test's into target/test-classes),
# makes R for the app and the support packages with Debian's aapt, and points Robolectric at the
# resource apk that aapt writes.
set -eu
t=$1
res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $name in androidx.test.*) classes="$t/test-classes" ;; *) classes="$t/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$classes" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/app.apk"
echo "android_resource_apk=$(realpath "$t/app.apk")" > "$t/test-classes/com/android/tools/test_config.properties"

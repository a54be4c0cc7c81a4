#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks each AAR that the dependency plugin listed, puts its classes.jar and libs/*.jar
# into target/classes (on the compile and the test class path), and links the app's resources
# with the AARs' resources through Debian's aapt. aapt writes R for the app and for every library
# package that has resources, and the resource APK that Robolectric loads.
# Usage: aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
list=$target/aars.txt
stamp=$target/aars.stamp
out=$target/aars
gen=$target/generated-sources/r

# A warm build skips the work while the AAR list, the manifest and the resources are unchanged.
if [ -f "$stamp" ] && [ -f "$target/resources.ap_" ] \
        && [ -z "$(find "$list" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" -newer "$stamp" | head -1)" ]; then
    exit 0
fi

rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes"
res_args=()
packages=()
IFS=: read -ra aars < "$list" || true
for aar in "${aars[@]}"; do
    dir=$out/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 knows the framework attributes of API 29 only: android:lStar (API 31) becomes a
        # local attribute with the field name that the library classes use.
        grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i \
            's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' || true
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -n "$package" ]; then packages+=("$package"); fi
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_" \
    -J "$gen"
touch "$stamp"

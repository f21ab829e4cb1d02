#!/usr/bin/env bash
# The Maven build's resource step (run by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin copies the AARs into target/aar/main and target/aar/test): unpacks each, puts each AAR's classes on the class paths, compiles the app's resources
# with the AARs' into target/resources.ap_ with Debian's aapt, and writes R for each AAR's package.
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(cd "$target/.." && pwd)

# Each AAR into a folder of its own beside it.
for aar in "$target"/aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
done

# Classes (META-INF/*.kotlin_module included) of the main AARs into classes/, of the test AARs into test-classes/.
unpack_classes() {
    local from=$1 into=$2 jar
    mkdir -p "$into"
    for jar in "$from"/*/classes.jar "$from"/*/libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "$jar")
    done
    rm -f "$into/META-INF/MANIFEST.MF"
}
unpack_classes "$target/aar/main" "$target/classes"
[ -d "$target/aar/test" ] && unpack_classes "$target/aar/test" "$target/test-classes"

# aapt 1 and API 29's framework-res read the AARs' resources once three things are rewritten in a copy:
# folders qualified -v30 and above are left out, <id name="x"/> becomes an item, android:lStar goes.
res="$target/aar-res"
rm -rf "$res"
mkdir -p "$res"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        mkdir -p "$res/$name"
        for dir in "$aar"/res/*/; do
            folder=$(basename "$dir")
            level=$(sed -nE 's/.*-v([0-9]+)$/\1/p' <<<"$folder")
            [ -n "$level" ] && [ "$level" -ge 30 ] && continue
            cp -r "$dir" "$res/$name/$folder"
        done
        find "$res/$name" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
        sources+=(-S "$res/$name")
    fi
    pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# aapt gets a copy of the manifest without the attributes that API 29's framework-res does not know.
gen="$target/aapt-r"
rm -rf "$gen"
mkdir -p "$gen"
mkdir -p "$target/aapt-manifest"
sed -E '/android:(dataExtractionRules|foregroundServiceType)=/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay \
    -M "$target/aapt-manifest/AndroidManifest.xml" "${sources[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$gen"

# One R for every library package; com.calrivio.vpn keeps its committed R.java.
r=$(find "$gen" -name R.java | head -n 1)
out="$target/generated-sources/r"
rm -rf "$out"
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$pkg" = com.calrivio.vpn ] && continue
    mkdir -p "$out/${pkg//.//}"
    sed -E "s/^package [^;]+;/package $pkg;/" "$r" > "$out/${pkg//.//}/R.java"
done

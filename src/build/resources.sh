#!/usr/bin/env bash
# Android's build step for Maven: puts each AAR's classes into target/classes and links the app's
# res/ with every AAR's res/ through Debian's aapt, which writes R.java for each package (compiled
# into target/classes) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target
rm -rf "$out/aar" "$out/r"
mkdir -p "$out/aar" "$out/r" "$out/classes"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$out/r" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)

#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aars. Unpacks each AAR,
# puts its classes into target/classes (where javac and surefire see them), and compiles the app's
# resources with every AAR's into target/resources.ap_ and R classes for each package.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$extra"

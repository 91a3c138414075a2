#!/usr/bin/env bash
# Unpacks every AAR that Maven copied, puts each one's classes beside the app's classes, and has
# aapt write R (for the app and for each library package that has resources) and the resource
# package that Robolectric loads.
# Usage: aars.sh <copied AARs> <unpack dir> <classes dir> <R dir> <resource package> <manifest> <app res> <framework-res.apk>
set -euo pipefail
copied=$1 unpacked=$2 classes=$3 rdir=$4 apk=$5 manifest=$6 appres=$7 framework=$8

rm -rf "$unpacked"
mkdir -p "$unpacked" "$classes" "$rdir"
res_args=()
packages=()
while IFS= read -r aar; do
    dir="$unpacked/${aar#"$copied"/}"
    dir="${dir%.aar}"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done < <(find "$copied" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$appres" "${res_args[@]}" \
    -I "$framework" -J "$rdir" -F "$apk" --extra-packages "$extra"

#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks each AAR that copy-dependencies put in
# target/aars once: its classes.jar into target/classes, its res/ (rewritten where aapt v1 rejects
# aapt2 syntax) into target/aar. Then compiles the app's and the AARs' resources with Debian's aapt
# into target/resources.ap_ (read by Robolectric) and writes R for the app and every AAR package.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        tmp=$dir.$$
        unzip -qq -o "$aar" -d "$tmp"
        if [ -f "$tmp/classes.jar" ]; then
            unzip -qq -o "$tmp/classes.jar" -d $t/classes
        fi
        if [ -d "$tmp/res" ]; then
            find "$tmp/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
            find "$tmp/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        mv -T "$tmp" "$dir" 2>/dev/null || rm -rf "$tmp"
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"

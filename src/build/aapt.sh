#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copies the AARs to target/aars: unpacks them, puts
# their classes on the class path (target/classes), links the app's and their resources with
# Debian's aapt into target/app.ap_ and writes R: the app's in full, each library's as a small
# R whose nested classes extend the app's.
set -euo pipefail
out=target; gen=$out/generated-sources/r; app=com.obrilor.monkey.myappsearch
rm -rf $out/aar $gen; mkdir -p $out/aar $out/classes $gen
res=(); assets=(); packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt v1 reads none of these three forms.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $out/app.ap_
appR=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$appR"
classes=$(grep -o 'public static class [a-z]*' "$appR" | cut -d' ' -f4)
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    mkdir -p "$gen/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for class in $classes; do echo "    public static class $class extends $app.R.$class {}"; done
        echo "}"
    } > "$gen/${package//.//}/R.java"
done

#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aars, puts their classes
# in target/classes and links the app's resources with theirs through Debian's aapt, which
# writes R for the app and for each AAR that has resources.
set -euo pipefail
alvo=target
rm -rf "$alvo/aar"
mkdir -p "$alvo/aar" "$alvo/classes" "$alvo/generated-sources/r"
recursos=()
pacotes=()
for aar in "$alvo"/aars/*.aar; do
    dir="$alvo/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    # The META-INF/*.kotlin_module files stay: Kotlin finds top-level functions through them.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$alvo/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name="x"/> in values files.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        recursos+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${recursos[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$alvo/generated-sources/r" -F "$alvo/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")"

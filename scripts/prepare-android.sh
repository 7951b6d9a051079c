#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies, links the resources with
# Debian's aapt (R classes + resources.ap_), makes the database assets from src/main/db/SCPMainData.sql
# and the stub server's TLS key pair. Skipped when nothing that feeds it changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/tmp" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

STAMP="$T/prepare.stamp"
SUM=$(cat "$T/aar-main.txt" "$T/aar-test.txt" scripts/prepare-android.sh src/main/AndroidManifest.xml src/main/db/SCPMainData.sql \
      $(find src/main/res -type f | sort) | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SUM" ] && [ -f "$T/resources.ap_" ] && [ -d "$T/classes/androidx" ]; then
    exit 0
fi

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/generated-sources/r"
RES_ARGS=()
PACKAGES=()
unpack() { # $1 = list file, $2 = classes dir
    { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$T/aars/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
        done
        echo "$dir"
    done
}
MAIN_DIRS=$(unpack "$T/aar-main.txt" "$T/classes")
unpack "$T/aar-test.txt" "$T/test-classes" > /dev/null

for dir in $MAIN_DIRS; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
done

rm -f "$T/assets/SCPMainData.db" "$T/assets/BlankData.db"
sqlite3 "$T/assets/SCPMainData.db" < src/main/db/SCPMainData.sql > /dev/null
sqlite3 "$T/assets/BlankData.db" "PRAGMA journal_mode=DELETE; CREATE TABLE blank(x); DROP TABLE blank;" > /dev/null

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${RES_ARGS[@]}" -A "$T/assets" --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

TLS="$T/stub-tls"
if [ ! -f "$TLS/trust.p12" ]; then
    mkdir -p "$TLS"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$TLS/server.p12" \
        -storepass changeit -keypass changeit > /dev/null 2>&1
    keytool -exportcert -alias localhost -keystore "$TLS/server.p12" -storepass changeit -file "$TLS/server.crt" > /dev/null 2>&1
    keytool -importcert -noprompt -alias localhost -file "$TLS/server.crt" -storetype PKCS12 \
        -keystore "$TLS/trust.p12" -storepass changeit > /dev/null 2>&1
fi
echo "$SUM" > "$STAMP"

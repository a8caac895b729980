#!/bin/sh
# Starts the stand-in server (stubs/StandInServer.java) for app.service.example and updates.example.
# In $STANDIN_DIR (default target/stand-in, where pom.xml's surefire argLine looks) it makes, once:
# a key store with a certificate for both names, a trust store holding that certificate, and a hosts
# file mapping both names to 127.0.0.1; with --prepare it stops there (mvn test runs that). Then it
# serves HTTPS on $STANDIN_PORT (default 443) with the accounts in $STANDIN_DATA (default
# stubs/stand-in-data.txt). Extra arguments go to the server (e.g. --account someone@example.com:secret).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${STANDIN_DIR:-$HERE/../target/stand-in}
PASS=stand-in-pass
mkdir -p "$DIR"
if [ ! -f "$DIR/server.p12" ] || [ ! -f "$DIR/truststore.p12" ]; then
    rm -f "$DIR/server.p12" "$DIR/server.crt" "$DIR/truststore.p12"
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=app.service.example" -ext "SAN=dns:app.service.example,dns:updates.example" \
        -storetype PKCS12 -keystore "$DIR/server.p12" -storepass "$PASS" -keypass "$PASS"
    keytool -exportcert -rfc -alias stand-in -keystore "$DIR/server.p12" -storepass "$PASS" -file "$DIR/server.crt"
    keytool -importcert -noprompt -alias stand-in -file "$DIR/server.crt" \
        -storetype PKCS12 -keystore "$DIR/truststore.p12" -storepass "$PASS"
fi
printf '127.0.0.1 app.service.example updates.example\n' > "$DIR/hosts"
[ "${1:-}" = "--prepare" ] && exit 0
echo "JVM settings for the app: -Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
exec java "$HERE/StandInServer.java" --port "${STANDIN_PORT:-443}" --keystore "$DIR/server.p12" \
    --storepass "$PASS" --data "${STANDIN_DATA:-$HERE/stand-in-data.txt}" "$@"

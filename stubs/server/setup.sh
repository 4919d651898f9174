#!/usr/bin/env bash
# STAND-IN setup for the app's backend (stubs/server/java/backend): TLS and name resolution.
# Makes under OUT (first argument, e.g. target/backend):
#   keystore.p12    self-signed key and certificate for the server (PKCS12, password changeit),
#                   one SAN DNS entry per host name the app calls, plus IP 127.0.0.1
#                   -> -Dbackend.keystore=OUT/keystore.p12 for the server
#   truststore.jks  that certificate alone (JKS, password changeit; readable without it)
#                   -> -Djavax.net.ssl.trustStore=OUT/truststore.jks for the app's JVM
#   hosts           every host name mapped to 127.0.0.1
#                   -> -Djdk.net.hosts.file=OUT/hosts for the app's JVM
#   backend.crt     the certificate (PEM), e.g. for curl --cacert
# Existing files are replaced, so each run gives a fresh pair.
set -euo pipefail

OUT="${1:?usage: setup.sh OUTPUT_DIR [IP]}"
IP="${2:-127.0.0.1}"   # the loopback address the host names resolve to
PASS=changeit
HOSTS=(cellar.example app-host.example api.example app.example winery.example www.winery.example
       vineyard-app.example bottles.example www.bottles.example wid.example service.example
       www.service.example cellartag.example www.cellartag.example maps.google.com maps.googleapis.com)

KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$OUT"
rm -f "$OUT/keystore.p12" "$OUT/truststore.jks" "$OUT/backend.crt" "$OUT/hosts"

SAN="ip:127.0.0.1"
for h in "${HOSTS[@]}"; do SAN="$SAN,dns:$h"; done

"$KEYTOOL" -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=cellar.example, O=Backend stand-in" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore "$OUT/keystore.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
"$KEYTOOL" -exportcert -rfc -alias backend -keystore "$OUT/keystore.p12" -storepass "$PASS" -file "$OUT/backend.crt" >/dev/null 2>&1
"$KEYTOOL" -importcert -noprompt -alias backend -file "$OUT/backend.crt" \
  -storetype JKS -keystore "$OUT/truststore.jks" -storepass "$PASS" >/dev/null 2>&1

{
  echo "127.0.0.1 localhost"
  for h in "${HOSTS[@]}"; do echo "$IP $h"; done
} > "$OUT/hosts"

echo "backend TLS files in $OUT: keystore.p12 truststore.jks backend.crt hosts"

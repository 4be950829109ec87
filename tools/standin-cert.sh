#!/bin/sh
# Build step (exec-maven-plugin, generate-test-resources): the files through which the test JVM
# reaches the stand-in server (stubs/server) by the code's own host names (surefire argLine):
#   <out>/hosts          <address> (default 127.0.0.1) for every https:// host that src/main/java names (-Djdk.net.hosts.file)
#   <out>/server.p12     the server's key and self-signed certificate, SAN = every host (PKCS12)
#   <out>/truststore.p12 that certificate alone (-Djavax.net.ssl.trustStore)
# Store password "standin". Nothing is committed; remade when the host list or the machine name changes.
# usage: standin-cert.sh <project-dir> <out-dir> [<address>]
set -e
project="$1"; out="$2"; addr="${3:-127.0.0.1}"
# the hosts the code calls as they stand
hosts=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "$project/src/main/java" | sed -E 's#https?://##' | sort -u)
mkdir -p "$out"
# remade when the list or this machine's name changes
stamp="$addr $hosts $(hostname 2>/dev/null || true)"
if [ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && [ -f "$out/hosts" ] && [ "$stamp" = "$(cat "$out/stamp" 2>/dev/null)" ]; then
    echo "[standin-cert] up to date"
    exit 0
fi
keytool=keytool
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && keytool="$JAVA_HOME/bin/keytool"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt" "$out/hosts" "$out/stamp"
san=$(printf '%s\n' $hosts localhost | sed 's/^/dns:/' | paste -sd, -)
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in server" -ext "SAN=$san" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
"$keytool" -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass standin -file "$out/server.crt" >/dev/null 2>&1
"$keytool" -importcert -noprompt -alias standin -file "$out/server.crt" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass standin >/dev/null 2>&1
# localhost and this machine's own name too: with a hosts file the JVM resolves no other name
{ echo "127.0.0.1 localhost $(hostname 2>/dev/null || true)"; for h in $hosts; do echo "$addr $h"; done; } > "$out/hosts"
printf '%s' "$stamp" > "$out/stamp"
echo "[standin-cert] certificate and hosts file for $(echo $hosts | wc -w) hosts in $out"

#!/usr/bin/env bash
# Stand-in TLS material, made at build time and never committed: server.p12 holds the key of the
# stand-in HTTPS server (stubs/src), truststore.p12 its certificate, which the JVM is given as its
# only trust store. One certificate names every host that stubs/hosts points at 127.0.0.1
# (keytool refuses an underscore, so *.firebaseio.com covers both database host names).
# Usage: keystore.sh <dir> <password>
set -euo pipefail
dir=$1
pw=$2
if [ -f "$dir/truststore.p12" ]; then exit 0; fi
mkdir -p "$dir"
rm -f "$dir/server.p12"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext "SAN=dns:localhost,dns:*.firebaseio.com,dns:config.example,dns:files.example,ip:127.0.0.1" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pw" -keypass "$pw" 2>/dev/null
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass "$pw" -file "$dir/stub.crt" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pw" 2>/dev/null

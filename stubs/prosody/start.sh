#!/bin/bash
# Starts (or restarts) the local prosody with stubs/prosody/prosody.cfg.lua; data in /tmp/gim-prosody (outside target/, which mvn clean wipes).
set -euo pipefail
cd "$(dirname "$0")/../.."
export GIM_PROSODY_DIR="${GIM_PROSODY_DIR:-/tmp/gim-prosody}"
mkdir -p "$GIM_PROSODY_DIR/data" "$GIM_PROSODY_DIR/certs"
# The upload service's https: a self-signed certificate for localhost, and a truststore holding it
# that the test JVM is given (pom.xml, surefire: javax.net.ssl.trustStore).
C="$GIM_PROSODY_DIR/certs"
if [ ! -f "$C/localhost.crt" ] || [ ! -f "$C/truststore.p12" ]; then
    rm -f "$C/localhost.crt" "$C/localhost.key" "$C/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$C/localhost.key" -out "$C/localhost.crt" 2>/dev/null
    keytool -importcert -noprompt -alias gim-prosody -file "$C/localhost.crt" -keystore "$C/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null
fi
if [ -f "$GIM_PROSODY_DIR/prosody.pid" ]; then kill "$(cat "$GIM_PROSODY_DIR/prosody.pid")" 2>/dev/null || true; sleep 1; fi
nohup prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" > "$GIM_PROSODY_DIR/stdout.log" 2>&1 &
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start: see $GIM_PROSODY_DIR" >&2; exit 1

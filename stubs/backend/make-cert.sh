#!/usr/bin/env bash
# Stand-in for the app's web backend, which cannot be had here: makes the stand-in's self-signed
# certificate, for every host in stubs/backend/hosts, during the build (pom.xml, generate-test-resources).
#   target/backend-keystore.p12    the server's key and certificate (read by Backend.java)
#   target/backend-truststore.p12  the certificate alone (the test JVM's javax.net.ssl.trustStore)
set -euo pipefail
cd "$(dirname "$0")/../.."
hosts=stubs/backend/hosts
key=target/backend-keystore.p12
trust=target/backend-truststore.p12
pass=belvira
if [ -f "$key" ] && [ -f "$trust" ] && [ "$trust" -nt "$hosts" ] && [ "$trust" -nt "$0" ]; then
  exit 0
fi
mkdir -p target
rm -f "$key" "$trust" target/backend-cert.pem
san=$(sed 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=app.example, O=backend stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$key" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias backend -keystore "$key" -storepass "$pass" -file target/backend-cert.pem
keytool -importcert -noprompt -alias backend -file target/backend-cert.pem \
  -storetype PKCS12 -keystore "$trust" -storepass "$pass"

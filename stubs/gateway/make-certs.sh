#!/bin/sh
# Creates target/gateway-keystore.p12 (the gateway stand-in's key, for its three host names) and
# target/gateway-truststore.p12 + target/gateway.pem (its certificate), if missing.
set -e
cd "$(dirname "$0")/../.."
mkdir -p target
[ -f target/gateway-keystore.p12 ] || keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=gateway.example -ext SAN=dns:gateway.example,dns:staging.gateway.example,dns:cert.gateway.example \
  -storetype PKCS12 -keystore target/gateway-keystore.p12 -storepass changeit
[ -f target/gateway.pem ] || keytool -exportcert -rfc -alias gateway -keystore target/gateway-keystore.p12 \
  -storepass changeit -file target/gateway.pem
[ -f target/gateway-truststore.p12 ] || keytool -importcert -noprompt -alias gateway -file target/gateway.pem \
  -storetype PKCS12 -keystore target/gateway-truststore.p12 -storepass changeit

#!/bin/sh
# Stand-in for the SDK's services (tests and the example): makes the TLS key and certificate of the
# stand-in server. server.p12 holds the key and a self-signed certificate for every host name the SDK
# uses; truststore.p12 holds that certificate as trusted, for -Djavax.net.ssl.trustStore.
# Run once; the outputs are committed. Password: avatarkit.
set -e
cd "$(dirname "$0")"
PW=avatarkit
# Regions the SDK knows: "us-west" (default) and "cn-north-1" (cn- regions use avatar-cn.example).
SAN="dns:api.vendor.example,dns:telemetry.example,dns:logs.example,dns:metrics.example"
SAN="$SAN,dns:traces.example,dns:upload.example,dns:console.avatar.example"
SAN="$SAN,dns:api.us-west.avatar.example,dns:api.cn-north-1.avatar-cn.example,dns:localhost,ip:127.0.0.1"
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 10950 \
  -dname "CN=AvatarKit stand-in server" -ext "SAN=$SAN" -ext "EKU=serverAuth" \
  -keystore server.p12 -storetype PKCS12 -storepass $PW -keypass $PW
keytool -exportcert -alias server -keystore server.p12 -storetype PKCS12 -storepass $PW -file server.crt
keytool -importcert -noprompt -alias avatarkit-standin -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass $PW
rm -f server.crt

#!/usr/bin/env bash
# Makes the REST stand-in's TLS certificate: a self-signed key pair for
# the cloud host names that connectors fix in their code (mapped to 127.0.0.1 by stubs/tls/hosts), in
# standin.p12 (the stand-in's key) and truststore.p12 (what a run trusts: -Djavax.net.ssl.trustStore).
# Password of both: changeit. Run it again after adding a name to SAN below.
set -euo pipefail
cd "$(dirname "$0")"
SAN="dns:localhost,ip:127.0.0.1"
SAN="$SAN,dns:*.microsoft.com,dns:*.microsoftonline.com,dns:*.office365.com,dns:*.sharepoint.com"
SAN="$SAN,dns:*.googleapis.com,dns:*.google.com"
SAN="$SAN,dns:*.amazonaws.com,dns:*.us-east-1.amazonaws.com"
SAN="$SAN,dns:*.yammer.com"
SAN="$SAN,dns:slack.com,dns:*.slack.com"
SAN="$SAN,dns:*.webex.com"
SAN="$SAN,dns:*.netsuite.com,dns:*.suitetalk.api.netsuite.com"
SAN="$SAN,dns:accounts.accesscontrol.windows.net"
rm -f standin.p12 truststore.p12 standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=REST stand-in" \
  -ext "SAN=$SAN" -keystore standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias standin -keystore standin.p12 -storepass changeit -file standin.crt >/dev/null
keytool -importcert -noprompt -alias standin -file standin.crt -keystore truststore.p12 -storetype PKCS12 \
  -storepass changeit >/dev/null
rm -f standin.crt

#!/usr/bin/env bash
# Builds the plug-in and runs it in Keycloak 24.0.5 (unpacked under target/), beside the stand-in
# of stubs/ for the platform's tenant and event services. Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
KEYCLOAK_VERSION=24.0.5
KEYCLOAK_HOME=target/keycloak/keycloak-$KEYCLOAK_VERSION
STUB_PORT=${STUB_PORT:-8090}

mvn -B -q package -DskipTests
if [ ! -d "$KEYCLOAK_HOME" ]; then
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.keycloak:keycloak-quarkus-dist:$KEYCLOAK_VERSION:zip -DoutputDirectory=target/keycloak
fi
cp target/adsp-event-listener-*.jar "$KEYCLOAK_HOME/providers/"
mkdir -p "$KEYCLOAK_HOME/data/import"
cp stubs/realms/*.json "$KEYCLOAK_HOME/data/import/"

java stubs/PlatformServices.java "$STUB_PORT" &
STUB_PID=$!
trap 'kill $STUB_PID' EXIT

export TENANT_SERVICE_URL=http://localhost:$STUB_PORT
export EVENT_SERVICE_URL=http://localhost:$STUB_PORT
export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin}
export KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
"$KEYCLOAK_HOME/bin/kc.sh" start-dev --import-realm

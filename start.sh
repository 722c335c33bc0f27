#!/usr/bin/env bash
# Starts the access-control web service on this machine with all it needs: Redis (Debian's
# redis-server), the MongoDB and Azure-metadata stand-ins from stubs/, and the web app in Jetty at
# http://127.0.0.1:$PORT/DashboardServer/v2/access-control. PORT (default 8080) and NS_WDIR (default
# the shipped 002_accesscontrol/wdir) choose the instance. Services that already listen are left as
# they are, so a second instance can be started beside the first.
set -euo pipefail
cd "$(dirname "$0")"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

command -v redis-server >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server; }
mvn -q -DskipTests install
listening 6379 || redis-server --daemonize yes --bind 127.0.0.1 --save ""
listening 27017 || { mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.MongoStandIn & }
listening 8090 || { mvn -q -pl stubs exec:java -Dexec.mainClass=stubs.ImdsStandIn & }
exec mvn -q -pl 002_accesscontrol jetty:run -Djetty.http.port="${PORT:-8080}" \
    -DNS_WDIR="${NS_WDIR:-$PWD/002_accesscontrol/wdir}" \
    -DIMDS_URL="${IMDS_URL:-http://127.0.0.1:8090/metadata/identity/oauth2/token?api-version=2018-02-01}"

#!/bin/bash
# Starts the backend stand-in (parse-server on PostgreSQL/PostGIS) on localhost:1337/parse.
# Needs the Debian packages postgresql and postgresql-15-postgis-3. Safe to run again.
set -e
cd "$(dirname "$0")"
HEALTH=http://localhost:1337/parse/health

if curl -sf "$HEALTH" | grep -q ok; then
  echo "backend already up"
  exit 0
fi

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
psql_su() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"); }
[ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname='carimbaai'")" = 1 ] ||
  psql_su -c "CREATE ROLE carimbaai LOGIN PASSWORD 'carimbaai'"
[ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname='carimbaai'")" = 1 ] ||
  psql_su -c "CREATE DATABASE carimbaai OWNER carimbaai"
psql_su -d carimbaai -c "SET client_min_messages TO warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules ] || npm ci --no-audit --no-fund

if ! { [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; }; then
  nohup node index.js >server.log 2>&1 &
  echo $! >server.pid
fi
for _ in $(seq 60); do
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  if curl -sf "$HEALTH" | grep -q ok; then
    echo "backend up"
    exit 0
  fi
  sleep 1
done
echo "backend failed to start; see $(pwd)/server.log" >&2
exit 1

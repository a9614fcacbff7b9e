#!/usr/bin/env bash
# Starts the PostgreSQL server that the JDBC connectors' definitions point at: a throwaway cluster on
# 127.0.0.1 (port PGPORT, default 55432), user "security" with password "security", database "security",
# seeded with every stubs/db/*.sql. Installs PostgreSQL from Debian's packages where it is missing.
# Usage: stubs/db/postgres.sh [stop]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${PGPORT:-55432}
data=${PGDATA_DIR:-/tmp/security-pg}
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)
if [ -z "$bin" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
fi
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "${1:-}" = stop ]; then as_pg "$bin/pg_ctl" -D "$data" -m fast stop; exit 0; fi
if [ ! -f "$data/PG_VERSION" ]; then
  mkdir -p "$data"; [ "$(id -u)" = 0 ] && chown postgres "$data"
  as_pg "$bin/initdb" -D "$data" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
psql_pg() { as_pg env PGOPTIONS="-c client_min_messages=warning" psql -h /tmp -p "$port" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
# (re)start until it answers: a server killed a moment ago may still hold its shared memory
for i in $(seq 30); do
  psql_pg -d postgres -c "SELECT 1" >/dev/null 2>&1 && break
  as_pg "$bin/pg_ctl" -D "$data" status >/dev/null 2>&1 ||
    as_pg "$bin/pg_ctl" -D "$data" -w -l "$data/log" -o "-p $port -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null 2>&1 || true
  sleep 1
done
psql_pg -d postgres -c "DROP DATABASE IF EXISTS security" -c "DROP ROLE IF EXISTS security" \
  -c "CREATE ROLE security LOGIN PASSWORD 'security'" -c "CREATE DATABASE security OWNER security"
for f in "$here"/*.sql; do
  [ -e "$f" ] || continue
  PGPASSWORD=security psql -h 127.0.0.1 -p "$port" -U security -d security -v ON_ERROR_STOP=1 -q -f "$f"
done
echo "postgres: 127.0.0.1:$port database security"

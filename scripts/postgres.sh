#!/usr/bin/env bash
# Installs PostgreSQL (Debian's package) when missing, starts it, and makes the role and database
# that the tests and the example use: jdbc:postgresql://localhost:5432/jupyter?user=jupyter&password=jupyter
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main >/dev/null
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start
sql() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'jupyter'")" = 1 ] || sql "CREATE ROLE jupyter LOGIN PASSWORD 'jupyter'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'jupyter'")" = 1 ] || sql "CREATE DATABASE jupyter OWNER jupyter"

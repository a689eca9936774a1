#!/usr/bin/env bash
# Prepares the PostgreSQL server the application runs on: installs it from Debian's packages when
# missing, starts it, and creates role and database chatterbox when they don't exist. Run as root.
set -euo pipefail
if ! dpkg -s postgresql >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
# A socket lock left by a server that no longer runs keeps a new one from starting.
pg_isready -q -h localhost || rm -f /var/run/postgresql/.s.PGSQL.*.lock
service postgresql start
until pg_isready -q -h localhost; do sleep 1; done
sql() { runuser -u postgres -- psql -tAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'chatterbox'")" = 1 ] ||
    sql "CREATE ROLE chatterbox LOGIN PASSWORD 'chatterbox'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'chatterbox'")" = 1 ] ||
    sql "CREATE DATABASE chatterbox OWNER chatterbox"

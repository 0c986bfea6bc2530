#!/usr/bin/env bash
# Stops what stubs/start.sh started, by the process ids it kept in /tmp/standin: the program, the HTTP
# stand-in, Kafka and the MongoDB stand-in; then MariaDB and redis-server (services.sh).
cd "$(dirname "$0")/.."
run=/tmp/standin
for name in program standin kafka mongo; do
  if [ -f $run/$name.pid ]; then
    kill "$(cat $run/$name.pid)" 2>/dev/null || true
    rm -f $run/$name.pid
  fi
done
bash stubs/services.sh stop

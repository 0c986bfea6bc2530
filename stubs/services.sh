#!/usr/bin/env bash
# Starts (start) or stops (stop) the hosts the program needs on this machine: MariaDB and
# redis-server from Debian's packages (installed when missing), with the database and user that
# application.yml names, and the tests' own database ai_test.
set -e
cmd=${1:-start}
if [ "$cmd" = start ]; then
  need=""
  command -v mysqld_safe > /dev/null || need="$need mariadb-server"
  command -v redis-server > /dev/null || need="$need redis-server"
  # FFmpeg's libraries for the build's codec SDK stand-in (stubs/codec_sdk), the CLI for test media
  { command -v ffmpeg && pkg-config --exists libavformat libavcodec libswscale libavutil; } > /dev/null 2>&1 \
    || need="$need pkg-config libavformat-dev libavcodec-dev libswscale-dev libavutil-dev ffmpeg"
  if [ -n "$need" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need > /dev/null
  fi
  if ! mysqladmin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe > /tmp/mariadb.log 2>&1 &)
    for _ in $(seq 1 30); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
  fi
  mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ai_base DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ai_test DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ai'@'localhost' IDENTIFIED BY 'ai';
CREATE USER IF NOT EXISTS 'ai'@'127.0.0.1' IDENTIFIED BY 'ai';
GRANT ALL ON ai_base.* TO 'ai'@'localhost';
GRANT ALL ON ai_base.* TO 'ai'@'127.0.0.1';
GRANT ALL ON ai_test.* TO 'ai'@'localhost';
GRANT ALL ON ai_test.* TO 'ai'@'127.0.0.1';
SQL
  redis-cli ping > /dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --dir /tmp > /dev/null
else
  redis-cli shutdown nosave 2>/dev/null || true
  mysqladmin -uroot shutdown 2>/dev/null || true
fi

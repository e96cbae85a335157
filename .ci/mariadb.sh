#!/usr/bin/env bash
# Installs and starts MariaDB from Debian's packages for the repository-migration tests (run as root on a clean Debian machine)
# and creates the database and user that the tests use: database drivetest, user drive, password drive, on 127.0.0.1:3306.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start || { mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe >/dev/null 2>&1 &); }
    for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS drivetest;
CREATE USER IF NOT EXISTS 'drive'@'localhost' IDENTIFIED BY 'drive';
CREATE USER IF NOT EXISTS 'drive'@'127.0.0.1' IDENTIFIED BY 'drive';
GRANT ALL PRIVILEGES ON drivetest.* TO 'drive'@'localhost';
GRANT ALL PRIVILEGES ON drivetest.* TO 'drive'@'127.0.0.1';
FLUSH PRIVILEGES;"

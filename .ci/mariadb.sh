#!/bin/bash
# Starts Debian's MariaDB server on 127.0.0.1:3306 for the MySQL backup set tests, with a user and a
# database for them; prints the lines to export (MYSQL_TEST_USER, MYSQL_TEST_PASSWORD,
# MYSQL_TEST_DATABASE). Installs the server and mysqldump when missing and leaves a listening port
# alone, so it can run again.
set -euo pipefail

user=bsettest
password=bsettest-pw
database=bsettest
run=/tmp/ci-mariadb

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ ! -x /usr/sbin/mariadbd ] || ! command -v mysqldump >/dev/null; then
	apt-get update -qq >&2
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi

if ! listening 3306; then
	mkdir -p "$run"
	chown mysql:mysql "$run"
	if [ ! -d "$run/data/mysql" ]; then
		mariadb-install-db --user=mysql --datadir="$run/data" --auth-root-authentication-method=socket >/dev/null
	fi
	/usr/sbin/mariadbd --user=mysql --datadir="$run/data" --bind-address=127.0.0.1 --port=3306 \
		--socket="$run/mysqld.sock" --pid-file="$run/mysqld.pid" --log-error="$run/error.log" \
		</dev/null >/dev/null 2>&1 &
	for i in $(seq 100); do listening 3306 && break; sleep 0.2; done
fi
listening 3306 || { echo "mariadb.sh: nothing listens on 127.0.0.1:3306" >&2; exit 1; }
# the server started here, or one that the package's own start left running
sock="$run/mysqld.sock"
[ -S "$sock" ] || sock=/run/mysqld/mysqld.sock
mariadb --socket="$sock" -u root <<SQL
CREATE DATABASE IF NOT EXISTS $database;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON *.* TO '$user'@'127.0.0.1';
GRANT ALL ON *.* TO '$user'@'localhost';
SQL
echo "export MYSQL_TEST_USER=$user MYSQL_TEST_PASSWORD=$password MYSQL_TEST_DATABASE=$database"

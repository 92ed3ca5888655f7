#!/bin/bash
# Stands in for the two SQL Server databases (mView_mPacs for MVIEW, mView for IVIEW): starts
# MariaDB on 127.0.0.1:3306 unless it already runs, puts MSSQL into the server's sql_mode
# ([] quoting), creates the user the stand-in settings use (sa / mview, granted on mView_mPacs,
# mView and dbo), loads the *.sql scripts of this folder (rebuilding tables, procedures and seed
# rows) and writes the seeded studies' DICOM files with seed-files.sh. Rerunnable.
# Run as root. Data folder: $MVIEW_STUB_DATA, default <repository>/target/stubdata.
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=${MVIEW_STUB_DATA:-$(cd "$here/../.." && pwd)/target/stubdata}
datadir=/var/lib/mysql
sql() { mariadb --protocol=socket -uroot "$@"; }

if ! mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; then
	owner=mysql; id mysql >/dev/null 2>&1 || owner=root
	mkdir -p /run/mysqld "$datadir"
	chown "$owner" /run/mysqld
	[ -d "$datadir/mysql" ] || mariadb-install-db --user="$owner" --datadir="$datadir" >/dev/null
	setsid nohup mysqld_safe --user="$owner" --datadir="$datadir" --bind-address=127.0.0.1 --port=3306 \
		--skip-name-resolve >/dev/null 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb-admin --protocol=socket -uroot ping >/dev/null

# New connections get MSSQL mode; the scripts set their own session mode.
sql -e "SET GLOBAL sql_mode = CONCAT_WS(',', NULLIF(@@GLOBAL.sql_mode, ''), 'MSSQL')"
for f in "$here"/*.sql; do
	sql <"$f"
done
sql <<'EOF'
CREATE USER IF NOT EXISTS 'sa'@'127.0.0.1' IDENTIFIED BY 'mview';
CREATE USER IF NOT EXISTS 'sa'@'localhost' IDENTIFIED BY 'mview';
GRANT ALL ON mView_mPacs.* TO 'sa'@'127.0.0.1', 'sa'@'localhost';
GRANT ALL ON mView.* TO 'sa'@'127.0.0.1', 'sa'@'localhost';
GRANT ALL ON dbo.* TO 'sa'@'127.0.0.1', 'sa'@'localhost';
EOF
"$here/seed-files.sh" "$data"
echo "MariaDB ready on 127.0.0.1:3306 (user sa / mview); sql_mode=$(sql -N -e 'SELECT @@GLOBAL.sql_mode')"

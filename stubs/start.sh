#!/bin/bash
# Starts the stand-ins for running and testing the app here (run as root):
#   WebDAV storage   apache2 + mod_dav_fs on 127.0.0.1:18080, users' roots at /dav/<username>
#   account service  java stubs/account/AccountServer.java on 127.0.0.1:18081
# Everything runs from a fresh folder, $IXDEVEX_STUBS_DIR (default /tmp/ixdevex-stubs):
#   dav/<username>/  each user's files (IXDEVEX_DAV_DATA), owned by www-data
#   sessions.map     sessions issued by the account stand-in, apache's RewriteMap
#   apache/          apache's pid, logs and lock db;  account.log  the account stand-in's log
# Already running -> stopped first. Prints the variables, also written to $IXDEVEX_STUBS_DIR/env.
# Seeding files as root straight into dav/<user>/: apache's children run as www-data. Files put
# into folders apache made (or into the user folder itself, mode 2777) work as they are; folders
# root makes must be given to www-data (chown -R www-data:www-data "$IXDEVEX_DAV_DATA"), or made
# over HTTP (MKCOL/PUT with a session cookie). mod_dav_fs gives a weak ETag to a file changed in
# the last second: seed older files (touch -d) or wait a second before the app deletes them.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
export IXDEVEX_STUBS_DIR=${IXDEVEX_STUBS_DIR:-/tmp/ixdevex-stubs}
export IXDEVEX_DAV_DATA=$IXDEVEX_STUBS_DIR/dav
export IXDEVEX_STUBS_SRC=$HERE
case "$IXDEVEX_STUBS_DIR" in /*/*) ;; *) echo "IXDEVEX_STUBS_DIR must be an absolute path below /x/: $IXDEVEX_STUBS_DIR" >&2; exit 1 ;; esac

"$HERE/stop.sh"
rm -rf "$IXDEVEX_STUBS_DIR"
mkdir -p "$IXDEVEX_STUBS_DIR/apache" "$IXDEVEX_DAV_DATA"
chmod 755 "$IXDEVEX_STUBS_DIR"
: > "$IXDEVEX_STUBS_DIR/sessions.map"
grep -v '^\s*#' "$HERE/account/users.txt" | awk 'NF { print $1 }' | while read -r user; do
    mkdir -p "$IXDEVEX_DAV_DATA/$user"
done
chown -R www-data:www-data "$IXDEVEX_DAV_DATA" "$IXDEVEX_STUBS_DIR/apache"
# Group www-data kept on what root seeds into a user folder (setgid), the folder writable by all.
chmod 2777 "$IXDEVEX_DAV_DATA"/*

/usr/sbin/apache2 -f "$HERE/dav/httpd.conf" -k start
nohup java "$HERE/account/AccountServer.java" "$HERE/account/users.txt" \
    > "$IXDEVEX_STUBS_DIR/account.log" 2>&1 < /dev/null &
echo $! > "$IXDEVEX_STUBS_DIR/account.pid"

for i in $(seq 1 120); do
    if curl -s -o /dev/null http://127.0.0.1:18080/dav/ && curl -s -o /dev/null http://127.0.0.1:18081/account/master; then
        printf 'IXDEVEX_STUBS_DIR=%s\nIXDEVEX_DAV_DATA=%s\n' "$IXDEVEX_STUBS_DIR" "$IXDEVEX_DAV_DATA" | tee "$IXDEVEX_STUBS_DIR/env"
        exit 0
    fi
    sleep 0.5
done
echo "stand-ins did not answer; see $IXDEVEX_STUBS_DIR/apache/error.log and $IXDEVEX_STUBS_DIR/account.log" >&2
exit 1

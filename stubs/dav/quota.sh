#!/bin/bash
# RewriteMap program of stubs/dav/httpd.conf: the user's disk space enforced on PUT.
# Arguments: the data folder (one folder per user) and the users file (diskSpaceMB, 6th field).
# Reads lines "<username>/<Content-Length>" and answers "full" when the user's files (mod_dav_fs's
# .DAV property folders left out) plus the body would pass the user's disk space, else "ok".
data=$1 users=$2
while IFS=/ read -r user length; do
    [[ $length =~ ^[0-9]+$ ]] || length=0
    quota=$(awk -v u="$user" '$1 == u { print $6 * 1048576 }' "$users")
    used=$(find "$data/$user" -name .DAV -prune -o -type f -printf '%s\n' 2>/dev/null | awk '{ s += $1 } END { print s + 0 }')
    if [[ $quota =~ ^[0-9]+$ ]] && (( used + length > quota )); then echo full; else echo ok; fi
done

#!/bin/bash
# Stops the stand-ins started by start.sh (the apache on 18080 and the account stand-in on 18081).
# Nothing running -> nothing to do. The data folder is left for inspection; start.sh renews it.
HERE=$(cd "$(dirname "$0")" && pwd)
export IXDEVEX_STUBS_DIR=${IXDEVEX_STUBS_DIR:-/tmp/ixdevex-stubs}
export IXDEVEX_DAV_DATA=$IXDEVEX_STUBS_DIR/dav

# pid from our pid file, else the process listening on our port
pid_of() {
    local pid
    pid=$(cat "$1" 2>/dev/null)
    if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
        pid=$(ss -Hltnp "sport = :$2" 2>/dev/null | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2)
    fi
    echo "$pid"
}

stop_pid() {
    local pid=$1
    [ -n "$pid" ] || return 0
    kill "$pid" 2>/dev/null || return 0
    for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.2; done
    kill -9 "$pid" 2>/dev/null || true
}

stop_pid "$(pid_of "$IXDEVEX_STUBS_DIR/account.pid" 18081)" &
stop_pid "$(pid_of "$IXDEVEX_STUBS_DIR/apache/httpd.pid" 18080)" &
wait
rm -f "$IXDEVEX_STUBS_DIR/account.pid"
exit 0

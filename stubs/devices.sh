#!/usr/bin/env bash
# Stand-in for the station's devices, which this machine does not have:
# - printers and the cash drawer: CUPS raw queues on loopback sockets, socat writing each queue's
#   bytes to OUTDIR/<queue>.bin; the program finds the queues by name through javax.print.
# - customer display: a socat pseudo-terminal linked at /dev/COM3, its bytes going to OUTDIR/display.bin.
# Usage (as root): stubs/devices.sh OUTDIR [PREFIX [PORT [COMn]]]: queues PREFIX_KUECHE, _BUFFET,
# _RECHNUNG, _DRAWER and _RAW (default CP) on ports PORT.. (default 9101), display at /dev/COMn
# (default COM3). Installs cups, cups-client, cups-bsd (lpr, which javax.print runs) and socat when missing.
set -euo pipefail
out=$(mkdir -p "$1" && cd "$1" && pwd)
prefix=${2:-CP}
port=${3:-9101}
com=/dev/${4:-COM3}
if ! command -v cupsd >/dev/null || ! [ -x /usr/lib/cups/backend/socket ] || ! command -v socat >/dev/null || ! command -v lpr >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends cups cups-client cups-bsd socat
fi
pgrep -x cupsd >/dev/null || /usr/sbin/cupsd </dev/null >/dev/null 2>&1
for i in $(seq 50); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.2; done

for q in "${prefix}_KUECHE" "${prefix}_BUFFET" "${prefix}_RECHNUNG" "${prefix}_DRAWER" "${prefix}_RAW"; do
    : > "$out/$q.bin"
    pkill -f "TCP-LISTEN:$port," || true
    while pgrep -f "TCP-LISTEN:$port," >/dev/null; do sleep 0.1; done
    socat -u "TCP-LISTEN:$port,bind=127.0.0.1,reuseaddr,fork" "OPEN:$out/$q.bin,creat,append" </dev/null >/dev/null 2>&1 &
    lpadmin -p "$q" -E -v "socket://127.0.0.1:$port" -m raw 2>/dev/null
    cancel -a "$q" 2>/dev/null || true   # jobs left from an earlier run
    port=$((port + 1))
done

: > "$out/display.bin"
pkill -f "link=$com," || true
while pgrep -f "link=$com," >/dev/null; do sleep 0.1; done
socat -u "PTY,link=$com,raw,echo=0" "OPEN:$out/display.bin,creat,append" </dev/null >/dev/null 2>&1 &
for i in $(seq 50); do [ -e "$com" ] && break; sleep 0.1; done
lpstat -v | grep "${prefix}_"

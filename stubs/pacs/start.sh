#!/bin/sh
# Stand-in for the DICOM archive: starts dcmtk dcmqrscp (AE MPACS) in the background and
# optionally loads DICOM files or folders into it with storescu.
# Usage: stubs/pacs/start.sh [-d datadir] [file-or-folder ...]
# Env:   PACS_PORT (default 11112), MVIEW_PORT (C-MOVE port of AE MVIEW, default 13485).
# Data folder default: stubs/pacs/data (created if missing); the pid goes to <data>/dcmqrscp.pid,
# stop with: kill $(cat <data>/dcmqrscp.pid)
# dcmqrscp has no bind option; its peer table only admits AEs on localhost (127.0.0.1).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DATA="$HERE/data"
if [ "$1" = "-d" ]; then DATA="$2"; shift 2; fi
PORT=${PACS_PORT:-11112}
MPORT=${MVIEW_PORT:-13485}
mkdir -p "$DATA/MPACS"
DATA=$(cd "$DATA" && pwd)
sed "s/(MVIEW, localhost, 13485)/(MVIEW, localhost, $MPORT)/" "$HERE/dcmqrscp.cfg" > "$DATA/dcmqrscp.cfg"

if [ -f "$DATA/dcmqrscp.pid" ] && kill -0 "$(cat "$DATA/dcmqrscp.pid")" 2>/dev/null; then
	echo "dcmqrscp already running, pid $(cat "$DATA/dcmqrscp.pid")"
else
	(cd "$DATA" && exec dcmqrscp -c dcmqrscp.cfg "$PORT" >> dcmqrscp.log 2>&1) &
	echo $! > "$DATA/dcmqrscp.pid"
fi

# wait until it answers C-ECHO
i=0
until echoscu -aet ECHOSCU -aec MPACS 127.0.0.1 "$PORT" 2>/dev/null; do
	i=$((i+1))
	if [ $i -ge 50 ]; then echo "dcmqrscp did not start, see $DATA/dcmqrscp.log" >&2; exit 1; fi
	sleep 0.2
done
echo "dcmqrscp MPACS on 127.0.0.1:$PORT, pid $(cat "$DATA/dcmqrscp.pid"), data $DATA"

if [ $# -gt 0 ]; then
	storescu -aet STORESCU -aec MPACS +sd +r 127.0.0.1 "$PORT" "$@"
fi

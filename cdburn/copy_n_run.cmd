#!/bin/sh
# Copies this published folder (e.g. from a read-only disc) to a new local folder and starts the
# viewer there on the copy (run.cmd). Start with: sh copy_n_run.cmd
HERE=$(cd "$(dirname "$0")" && pwd)
DEST=$(mktemp -d) || exit 1
echo "copying $HERE to $DEST ..."
cp -R "$HERE"/. "$DEST"/ && chmod -R u+w "$DEST" || exit 1
exec sh "$DEST/run.cmd"

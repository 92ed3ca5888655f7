#!/bin/sh
# Puts the stand-in plug-ins (stand-in, abus3d) into <plugin folder> (the viewer reads
# <working dir>/plugin/<folder>/plugin.json at start), each with the launcher, the icons and the
# Java class path the launcher runs with.
# Use: install.sh <plugin folder> <class path>
set -e
here=$(cd "$(dirname "$0")" && pwd)
for f in stand-in abus3d; do
	mkdir -p "$1/$f"
	cp "$here/$f/plugin.json" "$here/stubplugin.sh" "$here/icon1.png" "$here/icon2.png" "$1/$f/"
	chmod +x "$1/$f/stubplugin.sh"
	printf '%s\n' "$2" >"$1/$f/classpath"
done

#!/bin/sh
# Starts the viewer copied beside this file (folder mView) in viewer mode on this published
# folder, which holds DICOMDIR and DICOM. The folder must be writable (a USB stick); from a disc use
# copy_n_run.cmd. Start with: sh run.cmd
# The viewer folder is the program folder as published (its Maven project with its built classes).
HERE=$(cd "$(dirname "$0")" && pwd)
cd "$HERE/mView" || { echo "no viewer in $HERE/mView" >&2; exit 1; }
exec mvn -q exec:java -Dexec.args="\"$HERE\""

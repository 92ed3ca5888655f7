#!/bin/sh
# Stand-in plug-in program, the "file name" of stubs/plugin/*/plugin.json. The viewer starts it with
# the RMI stub name and port; it runs elbelor.stub.plugin.StubPlugin with the class path kept in
# "classpath" beside this file (written by install.sh) and leaves its answers in last-run.txt here.
dir=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$(cat "$dir/classpath")" -Dstubplugin.out="$dir/last-run.txt" elbelor.stub.plugin.StubPlugin "$@"

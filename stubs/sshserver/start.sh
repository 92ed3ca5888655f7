#!/bin/bash
# Starts the SSH stand-in of the archive host (elbelor/stub/SshServerStub.java) in the
# background on 127.0.0.1:22 (the program's JSch always uses port 22; binding it needs root),
# user mview / password mview, serving $MVIEW_STUB_DATA/ssh (default
# <repository>/target/stubdata/ssh, filled by stubs/db/start.sh), and puts its host key into
# $MVIEW_KNOWN_HOSTS (default ~/.ssh/known_hosts), which VwLayoutContController checks.
# Classpath: $MVIEW_CP, else Maven's dependency classpath of the repository.
set -e
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
data=${MVIEW_STUB_DATA:-$repo/target/stubdata}
cp=${MVIEW_CP:-$(cd "$repo" && mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)}
mkdir -p "$data"
setsid nohup java -cp "$cp" "$here/elbelor/stub/SshServerStub.java" --port "${MVIEW_SSH_PORT:-22}" \
	--root "$data/ssh" --known-hosts "${MVIEW_KNOWN_HOSTS:-$HOME/.ssh/known_hosts}" \
	>"$data/sshserver.log" 2>&1 &
echo $! >"$data/sshserver.pid"
for i in $(seq 30); do
	grep -q "SSH stand-in on" "$data/sshserver.log" && { tail -1 "$data/sshserver.log"; exit 0; }
	sleep 1
done
cat "$data/sshserver.log" >&2
exit 1

#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 (database, SSH, archive, login and OCR servers, printer), puts their
# settings in the working directory (the repository root) unless settings are there, and starts
# the program. Run as root (MariaDB, SSH on port 22). Arguments go to the program.
set -e
cd "$(dirname "$0")/.."
data=${MVIEW_STUB_DATA:-$PWD/target/stubdata}
mkdir -p "$data"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
export MVIEW_CP="target/classes:$(cat target/cp.txt)"

bash stubs/db/start.sh
pgrep -f SshServerStub >/dev/null || bash stubs/sshserver/start.sh
bash stubs/pacs/start.sh -d "$data/pacs" "$data/ssh"
pgrep -f elbelor.stub.login.LoginServer >/dev/null || setsid nohup java -cp "$MVIEW_CP" elbelor.stub.login.LoginServer \
	--port 7393 --data "$data/login" --drive-path "D:" --mpacs-path "/mpacs/data" >"$data/loginserver.log" 2>&1 &
pgrep -f elbelor.stub.ocr.OcrServer >/dev/null || setsid nohup java -cp "$MVIEW_CP" elbelor.stub.ocr.OcrServer \
	--port 7395 >"$data/ocrserver.log" 2>&1 &

# printer stand-in: CUPS with a cups-pdf queue "PDF" as the default printer (prints land in ~/PDF)
if command -v cupsd >/dev/null; then
	lpstat -r 2>/dev/null | grep -q "is running" || { cupsd; sleep 2; }
	lpstat -p PDF >/dev/null 2>&1 || { lpadmin -p PDF -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd -E && lpadmin -d PDF; }
fi

[ -f config.json ] || cp stubs/config.json config.json
[ -f qrservers.json ] || cp stubs/qrservers.json qrservers.json
# the stand-in plug-in programs, read at start from plugin/<folder>/plugin.json
sh stubs/plugin/install.sh plugin "$PWD/$MVIEW_CP"
mkdir -p cdburn/CDBurnerXP-x64-4.5.8.7128
cp stubs/cdburner/cdbxpcmd.exe cdburn/CDBurnerXP-x64-4.5.8.7128/
cp stubs/mview_modernizer.exe .

exec mvn -B -q exec:java -Dexec.args="$*"

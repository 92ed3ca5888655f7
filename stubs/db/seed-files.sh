#!/bin/bash
# Writes the DICOM files of the seeded studies (01-mview_mpacs.sql, 02-mview.sql) with dcmtk's
# dump2dcm: small 16x16 images, placed where the stand-ins serve them:
#   <data>/ssh/D/mpacs/data/<fpath4>/<sop>.dcm  - the SSH stand-in's folder (D:\mpacs\data\...)
#   <data>/share/<fpath2>/<sop>.dcm             - the IVIEW share folder
# The CR image on the share gets an empty .ANN sidecar. Usage: seed-files.sh <data folder>
set -e
data=${1:?usage: seed-files.sh <data folder>}
command -v dump2dcm >/dev/null || { echo "dump2dcm (dcmtk) not found" >&2; exit 1; }
tmp=$(mktemp)
trap 'rm -f "$tmp"' EXIT

# study uid, date, time, acsno, pid, name, sex, birth, modality, body part, sop class, cache folder
studies=(
	"2.25.1001 20240115 103000 ACC1001 P0001 HONG^GILDONG M 19700101 MR BRAIN 1.2.840.10008.5.1.4.1.1.4 Short_Sav"
	"2.25.1002 20240220 141500 ACC1002 P0001 HONG^GILDONG M 19700101 CT CHEST 1.2.840.10008.5.1.4.1.1.2 Short_Sav"
	"2.25.1003 20240305 091000 ACC1003 P0002 KIM^YUNA F 19850505 CR CHEST 1.2.840.10008.5.1.4.1.1.1 Long_Sav"
)
# study uid, series number, image number
images="2.25.1001 1 1
2.25.1001 1 2
2.25.1001 1 3
2.25.1002 1 1
2.25.1002 1 2
2.25.1002 2 1
2.25.1003 1 1"

# 16x16 gradient, shifted by the image number so the images differ
pixels() {
	local v=() x y
	for y in $(seq 0 15); do for x in $(seq 0 15); do
		v+=("$(printf '%04x' $(( (x * 16 + y * 8 + $1 * 64) % 1024 )))")
	done; done
	(IFS='\'; echo "${v[*]}")
}

while read -r suid srn iin; do
	for s in "${studies[@]}"; do
		read -r uid dt tm acc pid pnm sex pbd mod bod cls sav <<<"$s"
		[ "$uid" = "$suid" ] && break
	done
	sop="$suid.$srn.$iin"
	cat >"$tmp" <<EOF
(0008,0016) UI [$cls]
(0008,0018) UI [$sop]
(0008,0020) DA [$dt]
(0008,0030) TM [$tm]
(0008,0050) SH [$acc]
(0008,0060) CS [$mod]
(0008,0090) PN [DR LEE]
(0010,0010) PN [$pnm]
(0010,0020) LO [$pid]
(0010,0030) DA [$pbd]
(0010,0040) CS [$sex]
(0018,0015) CS [$bod]
(0018,0050) DS [5]
(0020,000d) UI [$suid]
(0020,000e) UI [$suid.$srn]
(0020,0010) SH [1]
(0020,0011) IS [$srn]
(0020,0013) IS [$iin]
(0020,0032) DS [0\\0\\$(( iin * 5 ))]
(0020,0037) DS [1\\0\\0\\0\\1\\0]
(0028,0002) US 1
(0028,0004) CS [MONOCHROME2]
(0028,0010) US 16
(0028,0011) US 16
(0028,0030) DS [1\\1]
(0028,0100) US 16
(0028,0101) US 12
(0028,0102) US 11
(0028,0103) US 0
(0028,1050) DS [512]
(0028,1051) DS [1024]
(0028,1052) DS [0]
(0028,1053) DS [1]
(7fe0,0010) OW $(pixels "$iin")
EOF
	ssh_dir="$data/ssh/D/mpacs/data/$dt/$suid"
	share_dir="$data/share/$sav/$dt/$suid"
	mkdir -p "$ssh_dir" "$share_dir"
	dump2dcm -q +te "$tmp" "$ssh_dir/$sop.dcm"
	cp "$ssh_dir/$sop.dcm" "$share_dir/$sop.dcm"
	[ "$mod" = CR ] && : >"$share_dir/$sop.ANN"
done <<<"$images"
echo "seed files written under $data"

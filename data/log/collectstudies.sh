#!/bin/bash
# Counts the study folders directly under STUDY_DATA whose modification date lies in [START, END].
#
# Usage: collectstudies.sh [-t] -s START -e END      (dates yyyy-MM-dd)
#   -t  totals only
# Output: first "TOTAL <count> <MB>", then without -t one line "<folder> <date> <MB>" a study.
# MB are the bytes of the files in the folders / 1000000.
# STUDY_DATA is taken from the environment, else data/studies; relative to the working folder.

STUDY_DATA="${STUDY_DATA:-data/studies}"
totals=0
start=
end=
while getopts "ts:e:" opt
do
	case $opt in
		t) totals=1 ;;
		s) start=$OPTARG ;;
		e) end=$OPTARG ;;
		*) exit 2 ;;
	esac
done
if [ -z "$start" ] || [ -z "$end" ]
then
	echo "usage: $0 [-t] -s yyyy-MM-dd -e yyyy-MM-dd" >&2
	exit 2
fi

find "$STUDY_DATA" -mindepth 1 -maxdepth 1 -type d -printf '%TY-%Tm-%Td %p\n' 2>/dev/null |
while read -r day dir
do
	if [[ ! "$day" < "$start" && ! "$day" > "$end" ]]
	then
		echo "$(basename "$dir") $day $(find "$dir" -type f -printf '%s\n' | awk '{ s += $1 } END { print s + 0 }')"
	fi
done |
awk -v totals=$totals '
	{ n++; bytes += $3; line[n] = sprintf("%s %s %.3f", $1, $2, $3 / 1000000) }
	END {
		printf "TOTAL %d %.3f\n", n, bytes / 1000000
		if (!totals) for (i = 1; i <= n; i++) print line[i]
	}'

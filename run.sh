#!/usr/bin/env bash
# Starts the app under Robolectric (standing for Android), prints what the screen shows and
# writes target/start.png.
#   ./run.sh [Activity-or-Service] [--action A] [--data URI] [--extra key=value]... [--filebase DIR] [--storage DIR]
# Extras: whole numbers are int (123L for long), true/false boolean, else double or string.
# --filebase sets the app's data folder (trips under DIR/data), e.g. to open a trip made for the run.
# --storage keeps the phone's shared storage in DIR from run to run (the app's data folder is
# DIR/bcnav, places imported are in DIR); without it each run gets a fresh one.
# It prints the screen once the app's background tasks (a search, an import) have ended.
# Without a component it opens the launcher activity. Class names not found as given are taken
# from com.garnevik.backcountrynavigator.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
args=()
[ $# -gt 0 ] && [[ "$1" != --* ]] && { args+=("$1"); shift; } || args+=("")
while [ $# -gt 0 ]; do
  case "$1" in
    --action) args+=("action=$2"); shift 2;;
    --data) args+=("data=$2"); shift 2;;
    --extra) args+=("extra=$2"); shift 2;;
    --filebase) args+=("filebase=$2"); shift 2;;
    --storage) args+=("storage=$2"); shift 2;;
    *) echo "unknown argument: $1" >&2; exit 2;;
  esac
done
printf '%s\n' "${args[@]}" > target/start-args.txt
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v -e '^WARNING' -e 'WARN: Android SDK' | sed 's/\x1b\[[0-9;]*m//g' || true

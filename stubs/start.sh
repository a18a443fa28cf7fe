#!/bin/bash
# The start command: starts prosody, then runs the program's launcher under Robolectric (with the
# back-end replacement started in-process) and prints what each screen shows; PNGs in target/start.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B -ntp -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  | grep -vE '^\[(INFO|WARNING)\]|nothing matches overlay' || true
ls target/start

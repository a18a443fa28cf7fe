#!/bin/bash
# Starts (or restarts) the local prosody with stubs/prosody/prosody.cfg.lua; data in /tmp/gim-prosody (outside target/, which mvn clean wipes).
set -euo pipefail
cd "$(dirname "$0")/../.."
export GIM_PROSODY_DIR="${GIM_PROSODY_DIR:-/tmp/gim-prosody}"
mkdir -p "$GIM_PROSODY_DIR/data" "$GIM_PROSODY_DIR/certs"
if [ -f "$GIM_PROSODY_DIR/prosody.pid" ]; then kill "$(cat "$GIM_PROSODY_DIR/prosody.pid")" 2>/dev/null || true; sleep 1; fi
nohup prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" > "$GIM_PROSODY_DIR/stdout.log" 2>&1 &
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
echo "prosody did not start: see $GIM_PROSODY_DIR" >&2; exit 1

#!/bin/sh
# Stops what start-servers.sh started: every stubs/run/*.pid.
RUN="$(cd "$(dirname "$0")" && pwd)/run"
for f in "$RUN"/*.pid; do
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    if kill "$pid" 2>/dev/null; then
        echo "$(basename "$f" .pid): stopped (pid $pid)"
    fi
    rm -f "$f"
done

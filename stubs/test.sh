#!/usr/bin/env bash
# The README's test command: installs what is missing, starts the servers in stubs/, builds and
# runs every test, then stops the servers.
set -euo pipefail
cd "$(dirname "$0")/.."
need=""
for p in aapt android-framework-res janus openssl curl nodejs; do
    dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
command -v npm >/dev/null 2>&1 || need="$need npm"
if [ -n "$need" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
bash stubs/stop-servers.sh >/dev/null
bash stubs/start-servers.sh
trap 'bash stubs/stop-servers.sh' EXIT
mvn -B test

#!/bin/sh
# Starts the local replacements of the app's servers (see README). Idempotent: what already
# exists or runs is kept. Everything it makes goes under stubs/run/.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN="$STUBS/run"
mkdir -p "$RUN"

# Every host name in stubs/hosts goes into the certificate.
NAMES=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) print $i }' "$STUBS/hosts" | sort -u)

# One self-signed certificate for all the names, and a Java trust store holding it.
if [ ! -f "$RUN/server.crt" ] || [ ! -f "$RUN/server.key" ]; then
    SAN=$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1,IP:127.0.0.2,IP:127.0.0.3
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=service.example" \
        -addext "subjectAltName=$SAN" -addext "basicConstraints=critical,CA:FALSE" \
        -keyout "$RUN/server.key" -out "$RUN/server.crt" 2>/dev/null
    rm -f "$RUN/truststore.jks"
fi
if [ ! -f "$RUN/truststore.jks" ]; then
    keytool -importcert -noprompt -alias stub-servers -file "$RUN/server.crt" \
        -keystore "$RUN/truststore.jks" -storepass changeit -storetype JKS >/dev/null 2>&1
fi

# start NAME URL COMMAND...: runs COMMAND in the background unless $RUN/NAME.pid is alive, with
# its output in $RUN/NAME.log, then waits until URL answers over TLS (curl trusting the
# certificate, names resolved through stubs/hosts).
start() {
    name=$1; url=$2; shift 2
    if [ -f "$RUN/$name.pid" ] && kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then
        echo "$name: already running (pid $(cat "$RUN/$name.pid"))"
    else
        nohup "$@" >"$RUN/$name.log" 2>&1 &
        echo $! >"$RUN/$name.pid"
        echo "$name: started (pid $!)"
    fi
    host=$(echo "$url" | sed -e 's|^[a-z]*://||' -e 's|[:/].*||')
    port=$(echo "$url" | sed -n 's|^[a-z]*://[^:/]*:\([0-9]*\).*|\1|p'); port=${port:-443}
    addr=$(awk -v h="$host" '!/^#/ { for (i = 2; i <= NF; i++) if ($i == h) print $1 }' "$STUBS/hosts" | head -1)
    i=0
    until curl -s -o /dev/null --cacert "$RUN/server.crt" --resolve "$host:$port:$addr" "$url"; do
        i=$((i + 1))
        if [ $i -ge 100 ] || ! kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then
            echo "$name: did not answer at $url, see $RUN/$name.log" >&2
            exit 1
        fi
        sleep 0.2
    done
}

start backend https://service.example/_stub/state node "$STUBS/server/server.js"
# Janus (Debian's janus) with its config in stubs/janus, run from there (its paths are relative).
(cd "$STUBS/janus" && start janus https://media-server.example:9797/ janus -F "$STUBS/janus")
[ -d "$STUBS/signal/node_modules/ws" ] || npm ci --prefix "$STUBS/signal" --no-audit --no-fund --loglevel=error
start signal https://signal.example:3600/ node "$STUBS/signal/server.js"
[ -d "$STUBS/firebase/node_modules/firebase-server" ] || npm ci --prefix "$STUBS/firebase" --no-audit --no-fund --loglevel=error
start firebase https://sample-app.firebaseio.example/ node "$STUBS/firebase/server.js"

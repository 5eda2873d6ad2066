// Stand-in for the Firebase realtime database at https://sample-app.firebaseio.example (chat and
// shared documents of a meeting room): npm firebase-server 1.1.0, its WebSocket served over TLS.
// The database starts empty and lives in memory while it runs.
//
// Environment: HOST (127.0.0.3), PORT (443), TLS_CERT and TLS_KEY (../run/server.crt and .key),
// NAME (sample-app.firebaseio.example: the host the handshake tells the client).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const FirebaseServer = require('firebase-server');

const run = path.join(__dirname, '..', 'run');
const HOST = process.env.HOST || '127.0.0.3';
const PORT = Number(process.env.PORT || 443);
const NAME = process.env.NAME || 'sample-app.firebaseio.example';

const server = https.createServer({
    cert: fs.readFileSync(process.env.TLS_CERT || path.join(run, 'server.crt')),
    key: fs.readFileSync(process.env.TLS_KEY || path.join(run, 'server.key')),
}, (req, res) => {
    // Plain requests (the start script's check) get an empty answer.
    res.end();
});
server.on('upgrade', (req) => console.log(new Date().toISOString() + ' ' + req.url));
server.listen(PORT, HOST, () => {
    new FirebaseServer({ server: server }, NAME);
    console.log('firebase listening on wss://' + HOST + ':' + PORT);
});

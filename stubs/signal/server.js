// Replacement for the app's signalling server at wss://signal.example:3600/media (the protocol of
// apprtc/WebSocketRTCClient and apprtc/model), for local runs and tests. Node.js 20 with the npm
// package ws. Rooms of two live in memory, named by roomInfo.roomName: the first to enter gets the
// role "offer", the second the role "answer" with the first one's offer and candidates so far.
// A plain HTTPS GET on any path answers with the rooms and who is in them.
//
// Environment: HOST (127.0.0.2), PORT (3600), TLS_CERT and TLS_KEY (../run/server.crt and .key).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const { WebSocketServer } = require('ws');

const run = path.join(__dirname, '..', 'run');
const HOST = process.env.HOST || '127.0.0.2';
const PORT = Number(process.env.PORT || 3600);
const ROOM_FULL = '1';

// roomName -> the members in the order they entered: { ws, user, offer, candidates }
const rooms = new Map();
let guests = 0;

function send(ws, message) {
    ws.send(JSON.stringify(message));
}

function others(member) {
    return (rooms.get(member.room) || []).filter((m) => m !== member);
}

// enterRoom (model EnterRoom): answered with roomInfo (model RtcRoom); the others get commingRoom.
function enterRoom(ws, msg) {
    const roomInfo = msg.roomInfo || {};
    const name = String(roomInfo.roomName);
    const room = rooms.get(name) || [];
    if (room.length >= 2) {
        send(ws, { action: 'roomInfo', code: ROOM_FULL, message: 'The meeting room is full', roomInfo });
        return null;
    }
    const u = msg.userInfo || {};
    const self = { id: u.id || 'guest-' + ++guests, name: u.name, email: u.email, img: u.img };
    const member = { ws, room: name, user: self, offer: null, candidates: [] };
    const other = room[0];
    room.push(member);
    rooms.set(name, room);
    send(ws, { action: 'roomInfo', code: '0', message: '', roomInfo, self,
        role: other ? 'answer' : 'offer', sdpOffer: other && other.offer ? other.offer.sdp : undefined,
        userList: room.map((m) => m.user) });
    if (other) {
        other.candidates.forEach((c) => send(ws, c));
        send(other.ws, { action: 'commingRoom', roomInfo, userInfo: self });
    }
    return member;
}

function leave(member) {
    const rest = others(member);
    if (rest.length) {
        rooms.set(member.room, rest);
    } else {
        rooms.delete(member.room);
    }
    rest.forEach((m) => send(m.ws, { action: 'userLeave', user_info: {
        leaveUser: member.user, uid: member.user.id, list: rest.map((r) => r.user) } }));
}

function onMessage(member, msg) {
    switch (msg.action) {
    case 'mediaOffer': // model MediaOffer: kept for who enters later, sent on as DirectOffer
        member.offer = msg.sdpOffer;
        others(member).forEach((m) => send(m.ws, { action: 'directOffers', offer: msg.sdpOffer }));
        break;
    case 'directAnswers': // model DirectAnswer: sent on as Answer, the SDP text alone
        others(member).forEach((m) => send(m.ws, { action: 'answers', answer: msg.answer && msg.answer.sdp }));
        break;
    case 'iceCandidate': // kept for who enters later too
        member.candidates.push(msg);
        others(member).forEach((m) => send(m.ws, msg));
        break;
    case 'alive':
        break;
    default:
        console.log('unknown action', msg.action);
    }
}

const server = https.createServer({
    cert: fs.readFileSync(process.env.TLS_CERT || path.join(run, 'server.crt')),
    key: fs.readFileSync(process.env.TLS_KEY || path.join(run, 'server.key')),
}, (req, res) => {
    const state = {};
    rooms.forEach((room, name) => { state[name] = room.map((m) => m.user.name); });
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ rooms: state }));
});

new WebSocketServer({ server, path: '/media' }).on('connection', (ws) => {
    let member = null;
    ws.on('message', (data) => {
        let msg;
        try {
            msg = JSON.parse(data.toString());
        } catch (e) {
            return;
        }
        console.log(member ? member.user.name : '-', msg.action);
        if (msg.action === 'enterRoom') {
            if (!member) member = enterRoom(ws, msg);
        } else if (member) {
            onMessage(member, msg);
        }
    });
    ws.on('close', () => {
        if (member) leave(member);
    });
    ws.on('error', () => {});
});

server.listen(PORT, HOST, () => console.log('signal listening on wss://' + HOST + ':' + PORT + '/media'));

// Replacement for the app's backend at https://service.example, for local runs and tests.
// Node.js 20, no dependencies. Users, interviews, rooms and documents come from data.json;
// tokens, disabled invite codes, uploads, statuses and new rooms live in memory while it runs.
//
// Environment: HOST (127.0.0.1), PORT (443), TLS_CERT and TLS_KEY (../run/server.crt and .key),
// UPLOAD_DIR (../run/uploads), DATA (./data.json).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');

const here = __dirname;
const run = path.join(here, '..', 'run');
const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT || 443);
const UPLOAD_DIR = process.env.UPLOAD_DIR || path.join(run, 'uploads');
const data = JSON.parse(fs.readFileSync(process.env.DATA || path.join(here, 'data.json'), 'utf8'));

// Error codes. -1 makes the app drop its login (SytarexException.isAuthExpired); 1 is
// IErrorCode.ERROR_INVALID_TOKEN.
const AUTH_EXPIRED = -1;
const INVALID_TOKEN = 1;
const BAD_PARAMS = 400;
const WRONG_LOGIN = 1001;
const UNKNOWN_INVITE_CODE = 1002;
const INVITE_CODE_DISABLED = 1003;
const UNKNOWN_INTERVIEW = 1004;
const NO_VIDEO = 1005;
const UNKNOWN_QUESTION = 1006;
const UNKNOWN_ROOM = 2001;
const WRONG_ROOM_PASSWORD = 2002;
const NO_FREE_ROOM = 2003;
const BAD_CATEGORY = 2004;
const UNKNOWN_DOCUMENT = 3001;

// In-memory state.
const tokens = new Map();          // access_token -> { uid, cid, expire_time, user }
const disabledCodes = new Set();   // invite codes
const statuses = new Map();        // candidate_interview_id -> interview_status
const uploads = [];                // { candidate_interview_id, question_id, system, file }
const rooms = data.rooms.map((r) => Object.assign({}, r));
const freeAudioRooms = data.temporary_audio_rooms.slice();
let nextVideoRoom = data.next_temporary_video_room;
let touristCount = 0;

function ok(res, payload) {
    send(res, 200, Object.assign({ code: 0, message: 'ok' }, payload));
}

function fail(res, code, message) {
    send(res, 200, { code: code, message: message });
}

function send(res, status, body) {
    const text = JSON.stringify(body);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
}

function now() {
    return Math.floor(Date.now() / 1000);
}

function newToken(uid, cid, ttl, user) {
    const t = { uid: uid, cid: cid || '', access_token: crypto.randomBytes(16).toString('hex'),
        expire_time: now() + ttl };
    tokens.set(t.access_token, { uid: uid, cid: t.cid, expire_time: t.expire_time, user: user });
    return t;
}

// The session of the request's X-Api-Token, or null after an error answer. The app sends the
// text "null" while it has no token. A token the server does not hold (as after a restart) is
// treated as expired, like one past its time.
function session(req, res, needUser) {
    const token = req.headers['x-api-token'];
    if (!token || token === 'null') {
        fail(res, INVALID_TOKEN, 'Please log in first');
        return null;
    }
    const s = tokens.get(token);
    if (!s || s.expire_time < now()) {
        tokens.delete(token);
        fail(res, AUTH_EXPIRED, 'Your login has expired, please log in again');
        return null;
    }
    if (needUser && !s.user) {
        fail(res, INVALID_TOKEN, 'Please log in with your account');
        return null;
    }
    return s;
}

function findInterview(id) {
    return data.interviews.find((i) => i.candidate_interview_id === id);
}

function interviewJson(i) {
    const out = Object.assign({}, i);
    if (statuses.has(i.candidate_interview_id)) {
        out.status = statuses.get(i.candidate_interview_id);
    }
    return out;
}

function roomType(r) {
    return { password_required: !!r.password, room_type: r.room_type, room_name: r.room_name, category: r.category };
}

function documentUrl(d) {
    return data.base_url + '/document/download/' + encodeURIComponent(d.fid);
}

const routes = {
    'POST /api/v1/login': (req, res, p) => {
        const login = p.email || '';
        const u = data.users.find((x) => x.user.email === login || x.user.mobile === login);
        if (!u || u.password !== p.password) {
            return fail(res, WRONG_LOGIN, 'Wrong account or password');
        }
        ok(res, { data: newToken(u.user.id, p.cid, u.token_ttl || data.token_ttl, u) });
    },

    'POST /api/v1/tourist/login': (req, res, p) => {
        touristCount++;
        ok(res, { data: newToken('tourist-' + touristCount, p.cid, data.token_ttl, null) });
    },

    'POST /api/v1/refresh_api_token': (req, res, p) => {
        const s = session(req, res, false);
        if (!s) return;
        tokens.delete(req.headers['x-api-token']);
        const ttl = s.user ? (s.user.token_ttl || data.token_ttl) : data.token_ttl;
        ok(res, { data: newToken(s.uid, p.cid || s.cid, ttl, s.user) });
    },

    'GET /user/detail': (req, res) => {
        const s = session(req, res, true);
        if (!s) return;
        ok(res, { data: { user: s.user.user, company: s.user.company } });
    },

    'GET /interview/detail': (req, res, p) => {
        // The app's code field groups the code with dashes (123-456).
        const i = data.interviews.find((x) => x.invite_code === (p.invite_code || '').replace(/-/g, ''));
        if (!i) return fail(res, UNKNOWN_INVITE_CODE, 'Invalid invite code');
        if (disabledCodes.has(i.invite_code)) return fail(res, INVITE_CODE_DISABLED, 'This invite code has already been used');
        ok(res, { data: { interview: interviewJson(i) } });
    },

    'POST /interview/disable_invite_code': (req, res, p) => {
        const i = data.interviews.find((x) => x.invite_code === p.invite_code);
        if (!i) return fail(res, UNKNOWN_INVITE_CODE, 'Invalid invite code');
        disabledCodes.add(i.invite_code);
        ok(res, {});
    },

    'POST /interview/upload': (req, res, p, files) => {
        const i = findInterview(p.candidate_interview_id);
        if (!i) return fail(res, UNKNOWN_INTERVIEW, 'Unknown interview');
        if (!i.question_template.items.some((q) => q.id === p.question_id)) {
            return fail(res, UNKNOWN_QUESTION, 'Unknown question');
        }
        const video = files.video;
        if (!video) return fail(res, NO_VIDEO, 'No video in the upload');
        const dir = path.join(UPLOAD_DIR, path.basename(i.candidate_interview_id));
        fs.mkdirSync(dir, { recursive: true });
        const file = path.join(dir, path.basename(p.question_id) + '-' + path.basename(video.filename || 'video'));
        fs.writeFileSync(file, video.data);
        uploads.push({ candidate_interview_id: i.candidate_interview_id, question_id: p.question_id,
            system: p.system, file: file });
        ok(res, { data: { interview: interviewJson(i) } });
    },

    'POST /interview/status/update': (req, res, p) => {
        const i = findInterview(p.candidate_interview_id);
        if (!i) return fail(res, UNKNOWN_INTERVIEW, 'Unknown interview');
        if (!p.interview_status) return fail(res, BAD_PARAMS, 'Missing interview_status');
        statuses.set(i.candidate_interview_id, p.interview_status);
        ok(res, {});
    },

    'GET /room/type': (req, res, p) => {
        if (!session(req, res, false)) return;
        const r = rooms.find((x) => x.room_name === p.room_name);
        if (!r) return fail(res, UNKNOWN_ROOM, 'No such meeting room');
        ok(res, { data: roomType(r) });
    },

    'POST /room/auth': (req, res, p) => {
        if (!session(req, res, false)) return;
        const r = rooms.find((x) => x.room_name === p.room_name);
        if (!r) return fail(res, UNKNOWN_ROOM, 'No such meeting room');
        if (r.password && r.password !== p.room_password) return fail(res, WRONG_ROOM_PASSWORD, 'Wrong meeting room password');
        ok(res, {});
    },

    'POST /interview/multi_create': (req, res, p) => {
        if (!session(req, res, true)) return;
        let name;
        if ((p.category || '').indexOf('audio') >= 0) {
            // Audio rooms are Janus audiobridge rooms, which exist only as configured there.
            name = freeAudioRooms.shift();
            if (!name) return fail(res, NO_FREE_ROOM, 'No free audio room');
        } else if ((p.category || '').indexOf('video') >= 0) {
            name = String(nextVideoRoom++);
        } else {
            return fail(res, BAD_CATEGORY, 'Unknown room category');
        }
        rooms.push({ room_name: name, room_type: p.room_type || 'temporary', category: p.category,
            password: '' });
        ok(res, { data: { room_name: name } });
    },

    'POST /mobile/room_info': (req, res, p) => {
        if (!session(req, res, false)) return;
        const r = rooms.find((x) => x.room_name === p.room_name);
        if (!r) return fail(res, UNKNOWN_ROOM, 'No such meeting room');
        if (r.password && r.password !== p.roomPass) return fail(res, WRONG_ROOM_PASSWORD, 'Wrong meeting room password');
        ok(res, { data: roomType(r) });
    },

    'GET /document/paging': (req, res, p) => {
        if (!session(req, res, false)) return;
        const page = Math.max(1, parseInt(p.page, 10) || 1);
        const length = Math.max(1, parseInt(p.length, 10) || 10);
        const all = data.documents;
        const lists = all.slice((page - 1) * length, page * length).map((d) => ({
            fid: d.fid, filename: d.filename, time: d.time, filelink: documentUrl(d), status: d.status }));
        ok(res, { data: { lists: lists, current_page: page, total: all.length,
            last_page: Math.max(1, Math.ceil(all.length / length)) } });
    },

    'POST /document/info': (req, res, p) => {
        if (!session(req, res, false)) return;
        const d = data.documents.find((x) => x.fid === p.fid);
        if (!d) return fail(res, UNKNOWN_DOCUMENT, 'No such document');
        ok(res, { data: { filename: d.filename, fid: d.fid, url: documentUrl(d) } });
    },

    // For the tests: what the server has been told so far.
    'GET /_stub/state': (req, res) => {
        ok(res, { data: { disabled_invite_codes: Array.from(disabledCodes), statuses: Object.fromEntries(statuses),
            uploads: uploads, rooms: rooms.map(roomType) } });
    },
};

function download(req, res, fid) {
    const d = data.documents.find((x) => x.fid === fid);
    if (!d) return send(res, 404, { code: UNKNOWN_DOCUMENT, message: 'No such document' });
    const body = fs.readFileSync(path.join(here, 'docs', d.file));
    res.writeHead(200, { 'Content-Type': 'application/pdf', 'Content-Length': body.length });
    res.end(body);
}

// multipart/form-data: fields into params, file parts into files (name -> { filename, data }).
function parseMultipart(body, contentType, params, files) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType);
    if (!m) return;
    const delimiter = Buffer.from('\r\n--' + (m[1] || m[2]));
    // Put a CRLF in front so the first delimiter looks like the others.
    const buf = Buffer.concat([Buffer.from('\r\n'), body]);
    let pos = buf.indexOf(delimiter);
    while (pos >= 0) {
        let start = pos + delimiter.length;
        if (buf.slice(start, start + 2).toString() === '--') break;
        start += 2; // CRLF after the delimiter
        const headerEnd = buf.indexOf('\r\n\r\n', start);
        if (headerEnd < 0) break;
        const headers = buf.slice(start, headerEnd).toString('utf8');
        const next = buf.indexOf(delimiter, headerEnd + 4);
        if (next < 0) break;
        const content = buf.slice(headerEnd + 4, next);
        const name = /name="([^"]*)"/i.exec(headers);
        const filename = /filename="([^"]*)"/i.exec(headers);
        if (name) {
            if (filename) {
                files[name[1]] = { filename: filename[1], data: content };
            } else {
                params[name[1]] = content.toString('utf8');
            }
        }
        pos = next;
    }
}

function handle(req, res, body) {
    const url = new URL(req.url, 'https://' + (req.headers.host || 'service.example'));
    const params = Object.fromEntries(url.searchParams);
    const files = {};
    const type = req.headers['content-type'] || '';
    if (type.startsWith('application/x-www-form-urlencoded')) {
        Object.assign(params, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
    } else if (type.startsWith('multipart/form-data')) {
        parseMultipart(body, type, params, files);
    }
    console.log(new Date().toISOString(), req.method, url.pathname, JSON.stringify(params),
        Object.keys(files).map((k) => k + ':' + files[k].data.length + 'B').join(' '));
    const dl = /^\/document\/download\/([^/]+)$/.exec(url.pathname);
    if (req.method === 'GET' && dl) {
        return download(req, res, decodeURIComponent(dl[1]));
    }
    const route = routes[req.method + ' ' + url.pathname];
    if (!route) {
        return send(res, 404, { code: 404, message: 'Not found' });
    }
    route(req, res, params, files);
}

const server = https.createServer({
    cert: fs.readFileSync(process.env.TLS_CERT || path.join(run, 'server.crt')),
    key: fs.readFileSync(process.env.TLS_KEY || path.join(run, 'server.key')),
}, (req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        try {
            handle(req, res, Buffer.concat(chunks));
        } catch (e) {
            console.error(e);
            send(res, 500, { code: 500, message: 'Server error' });
        }
    });
});

server.listen(PORT, HOST, () => console.log('backend listening on https://' + HOST + ':' + PORT));

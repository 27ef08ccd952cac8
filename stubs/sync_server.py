#!/usr/bin/env python3
"""Stand-in for NotePlanner's own sync server, which cannot be had here.

A small working replacement written from the client's calls (src/main/java/.../sync/SyncApi.kt):
accounts with bearer tokens, per-user records with their sequence numbers and cursor, and
content-addressed blobs, all kept for real in an SQLite file under the folder it is given.
Sign-in is a plain stand-in (no mail, no outside identity). The paid AI meal analysis always
answers unpaid: GET /api/me reports ai.allowed = false and POST /api/ai/meal answers 402.

    python3 stubs/sync_server.py --port 8765 --data /tmp/np-server
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import sqlite3
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = 500
BLOB_PATH = re.compile(r'^/api/blobs/([0-9a-f]{64})$')
UNPAID = {'allowed': False, 'enabled': False, 'used': 0, 'dailyLimit': 0}

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, email TEXT UNIQUE NOT NULL, name TEXT NOT NULL,
    salt BLOB NOT NULL, hash BLOB NOT NULL, seq INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tokens (token TEXT PRIMARY KEY, user_id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS records (user_id INTEGER NOT NULL, type TEXT NOT NULL, id TEXT NOT NULL,
    updated_at REAL NOT NULL, deleted INTEGER NOT NULL, data TEXT, seq INTEGER NOT NULL,
    PRIMARY KEY (user_id, type, id));
CREATE INDEX IF NOT EXISTS records_seq ON records (user_id, seq);
CREATE TABLE IF NOT EXISTS blobs (user_id INTEGER NOT NULL, id TEXT NOT NULL, bytes BLOB NOT NULL,
    PRIMARY KEY (user_id, id));
"""


class Store:
    def __init__(self, folder):
        os.makedirs(folder, exist_ok=True)
        self.db = sqlite3.connect(os.path.join(folder, 'sync.db'), check_same_thread=False)
        self.db.executescript(SCHEMA)
        self.lock = threading.Lock()

    def run(self, fn):
        with self.lock:
            try:
                out = fn(self.db)
                self.db.commit()
                return out
            except BaseException:
                self.db.rollback()
                raise


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac('sha256', password.encode('utf-8'), salt, 100_000)


def user_json(row):
    return {'id': row[0], 'email': row[1], 'name': row[2]}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    store = None

    def log_message(self, fmt, *args):
        pass

    # ── plumbing ──
    def read_body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n) if n > 0 else b''

    def answer(self, status, payload=None, raw=None, ctype='application/json'):
        body = raw if raw is not None else json.dumps(payload or {}, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        body = self.read_body()
        try:
            path = self.path.split('?', 1)[0]
            route = ROUTES.get((method, path))
            if route is not None:
                status, payload = route(self, json.loads(body) if body else {})
                self.answer(status, payload)
                return
            m = BLOB_PATH.match(path)
            if m and method == 'PUT':
                self.put_blob(m.group(1), body)
            elif m and method == 'GET':
                self.get_blob(m.group(1))
            else:
                raise ApiError(404, '없는 주소입니다.')
        except ApiError as e:
            self.answer(e.status, {'error': str(e)})
        except (ValueError, KeyError, TypeError, AttributeError):
            self.answer(400, {'error': '요청을 읽을 수 없습니다.'})

    def do_GET(self):
        self.handle_any('GET')

    def do_POST(self):
        self.handle_any('POST')

    def do_PUT(self):
        self.handle_any('PUT')

    def bearer(self):
        auth = self.headers.get('Authorization') or ''
        return auth[7:].strip() if auth.startswith('Bearer ') else None

    def user_id(self):
        token = self.bearer()
        row = token and self.store.run(lambda db: db.execute(
            'SELECT user_id FROM tokens WHERE token = ?', (token,)).fetchone())
        if not row:
            raise ApiError(401, '로그인이 필요합니다.')
        return row[0]

    def check_password(self, db, uid, password):
        salt, stored = db.execute('SELECT salt, hash FROM users WHERE id = ?', (uid,)).fetchone()
        if password_hash(password or '', salt) != stored:
            raise ApiError(403, '비밀번호가 맞지 않습니다.')

    # ── accounts ──
    def register(self, req):
        email, name, password = req['email'].strip(), (req.get('name') or '').strip(), req['password']
        if not email or not password:
            raise ApiError(400, '아이디와 비밀번호를 입력하세요.')

        def work(db):
            if db.execute('SELECT 1 FROM users WHERE email = ?', (email,)).fetchone():
                raise ApiError(409, '이미 사용 중인 아이디입니다.')
            salt = secrets.token_bytes(16)
            uid = db.execute('INSERT INTO users (email, name, salt, hash) VALUES (?, ?, ?, ?)',
                             (email, name, salt, password_hash(password, salt))).lastrowid
            return self.issue(db, uid)
        return 200, self.store.run(work)

    def login(self, req):
        email, password = req['email'].strip(), req['password']

        def work(db):
            row = db.execute('SELECT id, salt, hash FROM users WHERE email = ?', (email,)).fetchone()
            if not row or password_hash(password, row[1]) != row[2]:
                raise ApiError(401, '아이디 또는 비밀번호가 맞지 않습니다.')
            return self.issue(db, row[0])
        return 200, self.store.run(work)

    def issue(self, db, uid):
        token = secrets.token_hex(32)
        db.execute('INSERT INTO tokens (token, user_id) VALUES (?, ?)', (token, uid))
        row = db.execute('SELECT id, email, name FROM users WHERE id = ?', (uid,)).fetchone()
        return {'token': token, 'user': user_json(row)}

    def check_id(self, req):
        wanted = req['id'].strip()
        taken = self.store.run(lambda db: db.execute('SELECT 1 FROM users WHERE email = ?', (wanted,)).fetchone())
        if not wanted:
            return 200, {'id': wanted, 'available': False, 'message': '아이디를 입력하세요.'}
        message = '이미 사용 중인 아이디입니다.' if taken else '사용할 수 있는 아이디입니다.'
        return 200, {'id': wanted, 'available': not taken, 'message': message}

    def set_name(self, req):
        uid, name = self.user_id(), req['name'].strip()

        def work(db):
            db.execute('UPDATE users SET name = ? WHERE id = ?', (name, uid))
            return {'user': user_json(db.execute('SELECT id, email, name FROM users WHERE id = ?', (uid,)).fetchone())}
        return 200, self.store.run(work)

    def change_password(self, req):
        uid = self.user_id()

        def work(db):
            self.check_password(db, uid, req['currentPassword'])
            if not req['newPassword']:
                raise ApiError(400, '새 비밀번호를 입력하세요.')
            salt = secrets.token_bytes(16)
            db.execute('UPDATE users SET salt = ?, hash = ? WHERE id = ?',
                       (salt, password_hash(req['newPassword'], salt), uid))
        self.store.run(work)
        return 200, {}

    def delete_account(self, req):
        uid = self.user_id()

        def work(db):
            self.check_password(db, uid, req.get('password'))
            for table, column in (('records', 'user_id'), ('blobs', 'user_id'), ('tokens', 'user_id'), ('users', 'id')):
                db.execute(f'DELETE FROM {table} WHERE {column} = ?', (uid,))
        self.store.run(work)
        return 200, {}

    def logout(self, _req):
        token = self.bearer()
        self.user_id()
        self.store.run(lambda db: db.execute('DELETE FROM tokens WHERE token = ?', (token,)))
        return 200, {}

    def me(self, _req):
        uid = self.user_id()
        row = self.store.run(lambda db: db.execute('SELECT id, email, name FROM users WHERE id = ?', (uid,)).fetchone())
        return 200, {'user': user_json(row), 'ai': UNPAID}

    def ai_meal(self, _req):
        self.user_id()
        raise ApiError(402, 'AI 사진 분석은 구독자만 쓸 수 있어요.')

    # ── records ──
    def sync(self, req):
        uid, since, changes = self.user_id(), int(req.get('since') or 0), req.get('changes') or []

        def work(db):
            seq = db.execute('SELECT seq FROM users WHERE id = ?', (uid,)).fetchone()[0]
            for c in changes:
                seq += 1
                deleted = bool(c.get('deleted'))
                db.execute('INSERT OR REPLACE INTO records (user_id, type, id, updated_at, deleted, data, seq) '
                           'VALUES (?, ?, ?, ?, ?, ?, ?)',
                           (uid, c['type'], c['id'], float(c['updatedAt']), int(deleted),
                            None if deleted else c.get('data'), seq))
            db.execute('UPDATE users SET seq = ? WHERE id = ?', (seq, uid))
            rows = db.execute('SELECT type, id, updated_at, deleted, data, seq FROM records '
                              'WHERE user_id = ? AND seq > ? ORDER BY seq LIMIT ?', (uid, since, PAGE + 1)).fetchall()
            return seq, rows
        top, rows = self.store.run(work)
        has_more = len(rows) > PAGE
        rows = rows[:PAGE]
        out = []
        for type_, id_, updated, deleted, data, seq in rows:
            rec = {'type': type_, 'id': id_, 'updatedAt': updated, 'seq': seq}
            if deleted:
                rec['deleted'] = True
            elif data is not None:
                rec['data'] = data
            out.append(rec)
        cursor = rows[-1][5] if rows else max(top, since)
        return 200, {'cursor': cursor, 'hasMore': has_more, 'changes': out}

    # ── blobs ──
    def missing(self, req):
        uid, ids = self.user_id(), list(req.get('ids') or [])

        def work(db):
            return [i for i in ids if not db.execute(
                'SELECT 1 FROM blobs WHERE user_id = ? AND id = ?', (uid, i)).fetchone()]
        return 200, {'missing': self.store.run(work)}

    def put_blob(self, blob_id, data):
        uid = self.user_id()
        if hashlib.sha256(data).hexdigest() != blob_id:
            raise ApiError(400, '그림 내용이 주소와 맞지 않습니다.')
        self.store.run(lambda db: db.execute(
            'INSERT OR REPLACE INTO blobs (user_id, id, bytes) VALUES (?, ?, ?)', (uid, blob_id, data)))
        self.answer(204, raw=b'')

    def get_blob(self, blob_id):
        uid = self.user_id()
        row = self.store.run(lambda db: db.execute(
            'SELECT bytes FROM blobs WHERE user_id = ? AND id = ?', (uid, blob_id)).fetchone())
        if not row:
            raise ApiError(404, '그림이 없습니다.')
        self.answer(200, raw=bytes(row[0]), ctype='application/octet-stream')


ROUTES = {
    ('POST', '/api/auth/register'): Handler.register,
    ('POST', '/api/auth/login'): Handler.login,
    ('POST', '/api/auth/check-id'): Handler.check_id,
    ('POST', '/api/me/name'): Handler.set_name,
    ('POST', '/api/auth/password'): Handler.change_password,
    ('POST', '/api/auth/delete-account'): Handler.delete_account,
    ('POST', '/api/auth/logout'): Handler.logout,
    ('GET', '/api/me'): Handler.me,
    ('POST', '/api/ai/meal'): Handler.ai_meal,
    ('POST', '/api/sync'): Handler.sync,
    ('POST', '/api/blobs/missing'): Handler.missing,
}


def main():
    parser = argparse.ArgumentParser(description='NotePlanner sync server stand-in')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--data', default='./sync-data', help='folder for the SQLite file')
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'sync stub on http://127.0.0.1:{args.port} (data in {args.data})', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

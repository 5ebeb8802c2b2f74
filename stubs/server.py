#!/usr/bin/env python3
"""Stand-in for the testing server, for runs on this machine.

Answers every method that ApiClient sends, at the endpoint of src/main/assets/lanviza.json (or the
settings file given as the first argument), on loopback. Keeps the testers that createTester makes
and matches verifyTester's hashed emails against them. Prints one line a request: the method, the
fields, and what the body carried.
"""
import email.parser
import gzip
import hashlib
import json
import secrets
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SETTINGS = sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets/lanviza.json'
ENDPOINT = urllib.parse.urlsplit(json.load(open(SETTINGS))['endpoint'])
testers = {}  # email -> (testerId, secret)


def parse(content_type, body):
    """The form fields, and the files of a multipart body with their sizes."""
    if content_type.startswith('application/x-www-form-urlencoded'):
        return dict(urllib.parse.parse_qsl(body.decode(), keep_blank_values=True)), {}
    if content_type.startswith('multipart/form-data'):
        message = email.parser.BytesParser().parsebytes(b'Content-Type: ' + content_type.encode() + b'\r\n\r\n' + body)
        fields, files = {}, {}
        for part in message.get_payload():
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True)
            if part.get_filename():
                files[name] = len(data)
            else:
                fields[name] = data.decode()
        return fields, files
    return {}, {}


def answer(method, fields):
    """The status and JSON reply of a method."""
    if method == 'createTester':
        if not fields.get('email'):
            return 400, {'message': 'createTester needs an email'}
        email_address = fields['email'].lower()
        if email_address not in testers:
            testers[email_address] = (len(testers) + 1, secrets.token_hex(8))
        tester_id, secret = testers[email_address]
        return 200, {'testerId': tester_id, 'secret': secret}
    if method == 'verifyTester':
        hashes = set(filter(None, fields.get('hashedEmails', '').split(',')))
        for email_address, (tester_id, secret) in testers.items():
            if hashlib.md5(email_address.encode()).hexdigest() in hashes:
                return 200, {'testerId': tester_id, 'secret': secret}
        return 200, {'testerId': -1, 'message': 'No tester of this project matches the accounts on this device.'}
    return 200, {'status': 'ok'}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != ENDPOINT.path:
            self.reply(404, {'message': 'unknown path ' + url.path})
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        content_type = self.headers.get('Content-Type', '')
        query = dict(urllib.parse.parse_qsl(url.query))
        fields, files = parse(content_type, body)
        method = query.pop('method', None) or fields.pop('method', None)
        carried = ''
        if files:
            carried = ' files: ' + ', '.join('%s %d bytes' % item for item in files.items())
        elif method == 'compressedData' and not fields:
            carried = ' gunzipped: ' + gzip.decompress(body).decode().rstrip()
        elif not fields and body:
            carried = ' body: %s %d bytes' % (content_type, len(body))
        print('%s %s%s' % (method, json.dumps({**query, **fields}), carried), flush=True)
        self.reply(*answer(method, fields))

    def reply(self, status, content):
        data = json.dumps(content).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    print('Stand-in testing server at %s://%s%s' % (ENDPOINT.scheme, ENDPOINT.netloc, ENDPOINT.path), flush=True)
    ThreadingHTTPServer((ENDPOINT.hostname, ENDPOINT.port), Handler).serve_forever()

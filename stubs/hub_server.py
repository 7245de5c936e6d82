#!/usr/bin/env python3
# Stand-in for the desktop hub that Flora pairs with (HubClient): HTTPS on 127.0.0.1 with a
# self-signed certificate made at start by the `openssl` tool in a temp dir. Endpoints under
# /api/jarvis/: pair/complete (by the pairing code), auth/refresh (rotates the refresh token and
# issues an access token), chat and vision (answer from the request).
# Start: python3 stubs/hub_server.py [--port N] [--code CODE]
# Prints "listening on <port>", then "certificate <pem path>" and "pairing code <code>".
import argparse, base64, json, os, secrets, ssl, subprocess, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=0)
ap.add_argument("--code", default="%06d" % secrets.randbelow(10**6))
args = ap.parse_args()

tmp = tempfile.mkdtemp(prefix="hub-stub-")
cert, key = os.path.join(tmp, "hub.pem"), os.path.join(tmp, "hub.key")
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-keyout", key, "-out", cert, "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1"], check=True, capture_output=True)

lock = threading.Lock()
codes = {args.code}     # pairing codes not yet used
refresh = {}            # device id -> current refresh token
access = {}             # access token -> device id


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "bad json"})
        path = self.path.split("?")[0]
        with lock:
            if path == "/api/jarvis/pair/complete":
                if req.get("nonce") not in codes:
                    return self.reply(403, {"error": "unknown pairing code"})
                codes.discard(req["nonce"])
                device = "dev-" + secrets.token_hex(6)
                refresh[device] = secrets.token_urlsafe(24)
                return self.reply(200, {"device_id": device, "refresh_token": refresh[device]})
            if path == "/api/jarvis/auth/refresh":
                device = req.get("device_id")
                if device not in refresh or refresh[device] != req.get("refresh_token"):
                    return self.reply(401, {"error": "unknown device"})
                refresh[device] = secrets.token_urlsafe(24)
                token = secrets.token_urlsafe(24)
                access[token] = device
                return self.reply(200, {"access_token": token, "refresh_token": refresh[device], "expires_in": 900})
            device = access.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
            if device is None:
                return self.reply(401, {"error": "not authorized"})
            text = str(req.get("text", ""))
            if path == "/api/jarvis/chat":
                who = "relay" if req.get("bridge") else "hub"
                return self.reply(200, {"reply": "The %s heard %d words: %s" % (who, len(text.split()), text)})
            if path == "/api/jarvis/vision":
                size = len(base64.b64decode(req.get("image_b64", ""), validate=False))
                return self.reply(200, {"reply": "A picture of %d bytes; you asked: %s" % (size, text)})
        self.reply(404, {"error": "not found"})

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(cert, key)
server.socket = tls.wrap_socket(server.socket, server_side=True)
print("listening on %d" % server.server_address[1], flush=True)
print("certificate %s" % cert, flush=True)
print("pairing code %s" % args.code, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass

#!/usr/bin/env python3
# Guard portal stand-in: a plain loopback stand-in for the owner's Flora Guard portal (the server
# that commands a lost phone). Pairs a phone by code, hands out one signed command per poll in the
# envelope format the app's GuardEnvelope verifies (ECDSA P-256 / SHA-256 over the canonical text,
# owner key sent as base64 X.509 DER), and keeps the phone's replies and uploads.
# Start: python3 stubs/guard_portal.py [--port N] [--code CODE]   (prints "listening on <port>")
# The owner's side (what the portal's page would do) is under /admin/: queue a command, see state.
import argparse, base64, hashlib, json, os, secrets, subprocess, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

try:
    from cryptography.hazmat.primitives import hashes, serialization
    from cryptography.hazmat.primitives.asymmetric import ec
except ImportError:  # sign with the openssl command instead
    ec = None


class Owner:
    """The owner's signing key."""
    def __init__(self):
        if ec:
            self.key = ec.generate_private_key(ec.SECP256R1())
            der = self.key.public_key().public_bytes(serialization.Encoding.DER,
                                                     serialization.PublicFormat.SubjectPublicKeyInfo)
        else:
            self.pem = os.path.join(tempfile.mkdtemp(), "owner.pem")
            subprocess.run(["openssl", "ecparam", "-name", "prime256v1", "-genkey", "-noout", "-out", self.pem], check=True)
            der = subprocess.run(["openssl", "ec", "-in", self.pem, "-pubout", "-outform", "DER"],
                                 capture_output=True, check=True).stdout
        self.public = base64.b64encode(der).decode()
        self.fingerprint = " ".join(hashlib.sha256(der).hexdigest()[:20][i:i + 4] for i in range(0, 20, 4))

    def sign(self, data):
        if ec:
            sig = self.key.sign(data, ec.ECDSA(hashes.SHA256()))
        else:
            sig = subprocess.run(["openssl", "dgst", "-sha256", "-sign", self.pem], input=data,
                                 capture_output=True, check=True).stdout
        return base64.b64encode(sig).decode()


def canonical(id, device, challenge, cmd, ts, args):
    parts = ["flora-guard-v1", id, device, challenge, cmd, str(ts)] + [x for k in sorted(args) for x in (k, args[k])]
    return "".join(f"{len(p.encode())}:{p}" for p in parts)


class Portal:
    def __init__(self, code):
        self.lock = threading.Lock()
        self.owner = Owner()
        self.code = code
        self.devices = {}  # token -> {"device", "name"}
        self.queue = []  # commands waiting: {"cmd", "args", "ts"?, "replay"?}
        self.last = None  # the last envelope handed out
        self.replies, self.uploads = [], []
        self.ts = 0

    def envelope(self, device, challenge, item):
        if item.get("replay"):
            return self.last
        self.ts = max(self.ts + 1, int(time.time() * 1000))
        ts = item.get("ts") if "ts" in item else self.ts
        if item.get("older"):
            ts = self.ts - 60000
        env = {"id": "c" + secrets.token_hex(8), "device": device, "challenge": challenge,
               "cmd": item["cmd"], "ts": ts, "args": {k: str(v) for k, v in item.get("args", {}).items()}}
        env["sig"] = self.owner.sign(canonical(env["id"], device, challenge, env["cmd"], ts, env["args"]).encode())
        self.last = env
        return env


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        p = self.server.portal
        if self.path == "/admin/state":
            with p.lock:
                return self.reply(200, {"fingerprint": p.owner.fingerprint, "devices": list(p.devices.values()),
                                        "queued": len(p.queue), "replies": p.replies, "uploads": p.uploads})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        p = self.server.portal
        url = urlparse(self.path)
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/admin/command":
            with p.lock:
                p.queue.append(json.loads(data))
            return self.reply(200, {"queued": True})
        if url.path == "/api/pair":
            body = json.loads(data or b"{}")
            with p.lock:
                if not p.code or body.get("code") != p.code:
                    return self.reply(403, {"error": "wrong code"})
                p.code = None  # a code pairs once
                token, device = secrets.token_hex(16), "d" + secrets.token_hex(6)
                p.devices[token] = {"device": device, "name": body.get("name", "")}
            return self.reply(200, {"device": device, "token": token, "owner_key": p.owner.public})
        auth = self.headers.get("Authorization", "")
        with p.lock:
            dev = p.devices.get(auth[7:]) if auth.startswith("Bearer ") else None
            if dev is None:
                return self.reply(401, {"error": "unknown device"})
            if url.path == "/api/poll":
                body = json.loads(data)
                command = p.envelope(dev["device"], body["challenge"], p.queue.pop(0)) if p.queue else None
                return self.reply(200, {"command": command})
            if url.path == "/api/reply":
                p.replies.append(json.loads(data))
                return self.reply(200, {"ok": True})
            if url.path == "/api/upload":
                q = parse_qs(url.query)
                p.uploads.append({"id": q.get("id", [""])[0], "seq": q.get("seq", [None])[0],
                                  "type": self.headers.get("Content-Type", ""), "bytes": len(data),
                                  "head": data[:4].hex(), "sha256": hashlib.sha256(data).hexdigest()})
                return self.reply(200, {"ok": True})
            if url.path == "/api/unpair":
                del p.devices[auth[7:]]
                return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--code", default="424242")
    a = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.portal = Portal(a.code)
    print(f"listening on {server.server_address[1]}", flush=True)
    print(f"pairing code {a.code}; owner key fingerprint {server.portal.owner.fingerprint}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

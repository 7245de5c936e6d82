# Stand-in for Flora's private update feed: serves /flora/latest.json and the APK it names under
# /flora/download/, over https with a self-signed certificate for 127.0.0.1 made by the openssl CLI,
# and only to requests with the Basic credentials given. The APK's size and SHA-256 in latest.json are
# computed from the file served (--apk FILE, else a small placeholder archive, not installable).
# Prints "listening on <port>", then "cert <path of the PEM certificate>" for clients to trust.
import argparse, base64, hashlib, http.server, io, json, os, ssl, subprocess, sys, tempfile, zipfile

p = argparse.ArgumentParser()
p.add_argument("--port", type=int, default=0)
p.add_argument("--version-name", default="0.5.78")
p.add_argument("--version-code", type=int, default=83)
p.add_argument("--notes", default="Stand-in release.")
p.add_argument("--user", default="flora-test")
p.add_argument("--key", default="stand-in-access-key-01")
p.add_argument("--apk", help="file served as the APK")
p.add_argument("--bad-hash", action="store_true", help="publish a SHA-256 that does not match the file")
a = p.parse_args()

if a.apk:
    apk = open(a.apk, "rb").read()
else:
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("README", "Flora %s (stand-in package)\n" % a.version_name)
    apk = buf.getvalue()

tmp = tempfile.mkdtemp(prefix="update_feed_")
cert, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                "-days", "2", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1"],
               check=True, capture_output=True)
auth = "Basic " + base64.b64encode(("%s:%s" % (a.user, a.key)).encode()).decode()
apk_path = "/flora/download/flora-%s.apk" % a.version_name


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="flora"')
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.headers.get("Authorization") != auth:
            return self.send(401, b"unauthorized", "text/plain")
        if self.path == "/flora/latest.json":
            digest = hashlib.sha256(apk + (b"x" if a.bad_hash else b"")).hexdigest()
            feed = {"versionName": a.version_name, "versionCode": a.version_code, "notes": a.notes,
                    "size": len(apk), "url": "https://127.0.0.1:%d%s" % (server.server_port, apk_path),
                    "sha256": digest}
            return self.send(200, json.dumps(feed).encode(), "application/json")
        if self.path == apk_path:
            return self.send(200, apk, "application/vnd.android.package-archive")
        self.send(404, b"not found", "text/plain")

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("listening on %d" % server.server_port)
print("cert %s" % cert, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass

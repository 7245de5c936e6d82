# Stand-in for the user's shared-memory server (read-only notes behind OAuth with PKCE and an
# MCP-style JSON-RPC tool "search_memory"). HTTPS on 127.0.0.1 with the self-signed localhost
# certificate in stubs/shared_memory_tls.pem; the app's issuer is https://localhost:<port>.
# Start: python3 stubs/shared_memory.py [--port N]   (port 0 = any free port)
import argparse, base64, hashlib, json, os, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

NOTES = [
    "2024-05-02: Ana's birthday dinner at Lupa; she loved the tiramisu.",
    "2024-09-14: Planted the lemon tree by the back wall.",
    "2025-01-20: Car service booked at Motorcare for the 3rd of February.",
]
lock = threading.Lock()
clients, codes, tokens = set(), {}, set()


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def issuer(self):
        return "https://localhost:%d" % self.server.server_address[1]

    def send(self, code, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/authorize" or q.get("client_id") not in clients or q.get("code_challenge_method") != "S256" \
                or q.get("resource") != self.issuer() or "memory:read" not in q.get("scope", "").split(" "):
            return self.send(400, {"error": "invalid_request"})
        code = secrets.token_urlsafe(24)
        with lock:
            codes[code] = (q["client_id"], q["redirect_uri"], q["code_challenge"])
        target = q["redirect_uri"] + "?" + urlencode({"code": code, "state": q["state"], "iss": self.issuer()})
        self.send(302, None, [("Location", target)])

    def grant(self):
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        with lock:
            tokens.add(access)
        return {"access_token": access, "refresh_token": refresh, "token_type": "Bearer",
                "scope": "memory:read offline_access", "expires_in": 3600}

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/register":
            client = secrets.token_urlsafe(12)
            with lock:
                clients.add(client)
            return self.send(201, {"client_id": client, **json.loads(self.body() or "{}")})
        if path == "/token":
            f = {k: v[0] for k, v in parse_qs(self.body()).items()}
            if f.get("grant_type") == "refresh_token" and f.get("client_id") in clients:
                return self.send(200, self.grant())
            with lock:
                held = codes.pop(f.get("code", ""), None)
            verifier = f.get("code_verifier", "").encode()
            if held is None or held != (f.get("client_id"), f.get("redirect_uri"), b64url(hashlib.sha256(verifier).digest())) \
                    or f.get("resource") != self.issuer():
                return self.send(400, {"error": "invalid_grant"})
            return self.send(200, self.grant())
        if path == "/":
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or auth[7:] not in tokens:
                return self.send(401, {"error": "invalid_token"})
            rpc = json.loads(self.body())
            if rpc.get("jsonrpc") != "2.0" or rpc.get("method") != "tools/call" \
                    or rpc.get("params", {}).get("name") != "search_memory":
                return self.send(200, {"jsonrpc": "2.0", "id": rpc.get("id"), "error": {"code": -32601, "message": "unknown"}})
            args = rpc["params"].get("arguments", {})
            words = [w.strip("?.,!'").lower() for w in args.get("query", "").split() if len(w) > 3]
            found = [n for n in NOTES if any(w and w in n.lower() for w in words)][: int(args.get("limit", 5))]
            content = [{"type": "text", "text": n} for n in found]
            return self.send(200, {"jsonrpc": "2.0", "id": rpc.get("id"), "result": {"content": content, "isError": False}})
        self.send(404, {"error": "not_found"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8443)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "shared_memory_tls.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
# Stand-in for the cloud services Flora reaches at fixed addresses, all on one HTTPS port (443 unless
# --port says otherwise) of 127.0.0.1, with the certificate in stubs/cloud_services_tls.pem naming
# their hosts; a run reaches them through a hosts file that maps the names to 127.0.0.1.
# - openrouter.ai: GET /api/v1/models, the public model catalogue, from --catalog ID[=PRICE],...
#   (PRICE per token for input and output, 0 when left out).
# - api.elevenlabs.io: GET /v2/voices lists --voices NAME,...; POST /v1/text-to-speech/<voice> (and
#   /v1/text-to-dialogue) renders the text as silent MP3 frames, about a third of a second a word
#   (a plain renderer). Both need an xi-api-key header.
# - auth.openai.com: the device-code sign-in. /api/accounts/deviceauth/usercode hands out a code,
#   /api/accounts/deviceauth/token answers 403 until the owner enters that code on /codex/device
#   (the page the app shows: GET is a form, POST user_code=CODE enters it), /oauth/token exchanges
#   the code or a refresh token for tokens.
# - chatgpt.com: /backend-api/codex/responses streams an answer from the request, as
#   chat_server.py does ("ok" to "ping", else the last user text with a word count), for a token it
#   issued; /backend-api/codex/models lists --chatgpt-models.
# - reports.example: POST /api/contact, the report form ({name, email, subject, body, website}). It
#   answers 422 {"error": "bad_email"} to an email that is not an address (6 to 200 characters, as the
#   app checks), "body_too_short" to a blank body, "body_too_long" to a body over 5000 characters or a
#   subject over 200; else 200, and prints "report: SUBJECT from EMAIL" and the body, indented.
# Start: python3 stubs/cloud_services.py [--port 443] [--catalog a,b=0.000002] [--voices Aria,Roger]
# Prints "listening on <port>", then "certificate <path>". The certificate was made once with
#   openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 36500 \
#     -subj /CN=cloud-stand-in -addext "subjectAltName=DNS:openrouter.ai,DNS:api.elevenlabs.io,
#     DNS:auth.openai.com,DNS:chatgpt.com,DNS:reports.example,IP:127.0.0.1" -keyout k.pem -out c.pem; cat c.pem k.pem
import argparse, base64, json, os, re, secrets, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=443)
ap.add_argument("--catalog", default="meta/llama-free,google/gemma-free,openai/gpt-paid=0.000002")
ap.add_argument("--voices", default="Aria,Roger")
ap.add_argument("--chatgpt-models", default="gpt-5,gpt-5-mini")
args = ap.parse_args()
PEM = os.path.join(os.path.dirname(os.path.abspath(__file__)), "cloud_services_tls.pem")
ISSUER = "https://auth.openai.com"
FRAME = b"\xff\xfb\x90\xc4" + bytes(413)  # one silent MPEG-1 layer III frame: 128 kbps, 44.1 kHz, mono, 26 ms

lock = threading.Lock()
codes = {}  # device_auth_id -> {"user_code", "entered", "auth_code", "verifier"}
grants = {}  # authorization code -> code_verifier
refresh_tokens, access_tokens = {}, {}  # token -> account id


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def jwt(claims):
    return ".".join(b64url(json.dumps(p).encode()) for p in ({"alg": "none", "typ": "JWT"}, claims)) + ".stand-in"


def tokens(account):
    auth = {"https://api.openai.com/auth": {"chatgpt_account_id": account}}
    access, refresh = jwt(dict(auth, exp=int(time.time()) + 3600, jti=secrets.token_hex(8))), "rt_" + secrets.token_hex(16)
    access_tokens[access], refresh_tokens[refresh] = account, account
    return {"access_token": access, "refresh_token": refresh, "id_token": jwt(dict(auth, email="owner@stand-in")),
            "token_type": "Bearer", "expires_in": 3600}


def voice_id(name):
    return "voice-" + re.sub("[^a-z0-9]+", "-", name.lower()).strip("-")


def text_of(content):
    return " ".join(p.get("text", "") for p in content) if isinstance(content, list) else content or ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/v1/models":
            rows = []
            for item in filter(None, args.catalog.split(",")):
                mid, _, price = item.partition("=")
                rows.append({"id": mid, "name": mid, "architecture": {"input_modalities": ["text"], "output_modalities": ["text"]},
                             "pricing": {"prompt": price or "0", "completion": price or "0"}})
            return self.send(200, {"data": rows})
        if url.path == "/v2/voices":
            if not self.headers.get("xi-api-key"):
                return self.send(401, {"detail": "missing api key"})
            return self.send(200, {"voices": [{"voice_id": voice_id(n), "name": n} for n in args.voices.split(",") if n]})
        if url.path == "/codex/device":
            return self.send(200, b"<form method=post>Code <input name=user_code> <button>Continue</button></form>", "text/html")
        if url.path == "/backend-api/codex/models":
            if self.account() is None:
                return self.send(401, {"detail": "unauthorized"})
            return self.send(200, {"models": [{"slug": m, "display_name": m.upper(), "visibility": "list"}
                                              for m in args.chatgpt_models.split(",") if m]})
        self.send(404, {"error": "not found"})

    def account(self):
        auth = self.headers.get("Authorization", "")
        account = access_tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        return account if account and self.headers.get("ChatGPT-Account-ID") == account else None

    def do_POST(self):
        url, data = urlparse(self.path), self.body()
        if url.path.startswith("/v1/text-to-speech/") or url.path == "/v1/text-to-dialogue":
            if not self.headers.get("xi-api-key"):
                return self.send(401, {"detail": "missing api key"})
            req = json.loads(data or b"{}")
            said = req.get("text") or " ".join(i.get("text", "") for i in req.get("inputs", []))
            return self.send(200, FRAME * max(1, 12 * len(said.split())), "audio/mpeg")
        if url.path == "/api/contact":
            req = json.loads(data or b"{}")
            email, subject, body = (str(req.get(k) or "").strip() for k in ("email", "subject", "body"))
            error = "bad_email" if not (6 <= len(email) <= 200 and re.fullmatch(r"[^\s@]+@[^\s@]+\.[^\s@]+", email)) \
                else "body_too_short" if not body else "body_too_long" if len(body) > 5000 or len(subject) > 200 else None
            if error:
                return self.send(422, {"error": error})
            print("report: %s from %s" % (subject, email), *("  " + l for l in body.splitlines()), sep="\n", flush=True)
            return self.send(200, {"ok": True})
        with lock:
            if url.path == "/api/accounts/deviceauth/usercode":
                if not json.loads(data or b"{}").get("client_id"):
                    return self.send(400, {"error": "client_id required"})
                device, user = "dev_" + secrets.token_hex(8), "%04d-%04d" % (secrets.randbelow(10000), secrets.randbelow(10000))
                codes[device] = {"user_code": user, "entered": False}
                return self.send(200, {"device_auth_id": device, "user_code": user, "interval": "2"})
            if url.path == "/codex/device":  # the owner enters the code shown on the phone
                user = parse_qs(data.decode()).get("user_code", [""])[0].strip()
                found = [c for c in codes.values() if c["user_code"] == user]
                for c in found:
                    c["entered"] = True
                return self.send(200 if found else 404, b"Signed in. Return to your device." if found else b"Unknown code.", "text/plain")
            if url.path == "/api/accounts/deviceauth/token":
                req = json.loads(data or b"{}")
                c = codes.get(req.get("device_auth_id"))
                if not c or c["user_code"] != req.get("user_code") or not c["entered"]:
                    return self.send(403, {"error": "authorization_pending"})
                del codes[req["device_auth_id"]]
                code, verifier = "ac_" + secrets.token_hex(12), b64url(os.urandom(32))
                grants[code] = verifier
                return self.send(200, {"authorization_code": code, "code_verifier": verifier})
            if url.path == "/oauth/token":
                if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
                    form = {k: v[0] for k, v in parse_qs(data.decode()).items()}
                    if form.get("grant_type") != "authorization_code" or grants.pop(form.get("code"), None) != form.get("code_verifier") \
                            or form.get("redirect_uri") != ISSUER + "/deviceauth/callback":
                        return self.send(400, {"error": "invalid_grant"})
                    return self.send(200, tokens("acct_" + secrets.token_hex(6)))
                req = json.loads(data or b"{}")
                account = refresh_tokens.pop(req.get("refresh_token"), None)
                if req.get("grant_type") != "refresh_token" or account is None:
                    return self.send(401, {"error": "invalid_grant"})
                return self.send(200, tokens(account))
        if url.path == "/backend-api/codex/responses":
            if self.account() is None:
                return self.send(401, {"detail": "unauthorized"})
            req = json.loads(data or b"{}")
            users = [text_of(m.get("content")) for m in req.get("input", []) if m.get("role") == "user"]
            said = users[-1].strip() if users else ""
            answer = "ok" if said == "ping" else "You asked (%d words): %s" % (len(said.split()), said)
            events = [{"type": "response.output_text.delta", "delta": w} for w in re.findall(r"\S+\s*", answer)]
            events.append({"type": "response.completed", "response": {"model": req.get("model", ""), "usage": {
                "input_tokens": len((req.get("instructions", "") + " " + said).split()), "output_tokens": len(answer.split())}}})
            return self.send(200, "".join("event: %s\ndata: %s\n\n" % (e["type"], json.dumps(e)) for e in events).encode(),
                             "text/event-stream")
        self.send(404, {"error": "not found"})

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(PEM)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("listening on %d" % server.server_address[1])
print("certificate %s" % PEM, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass

#!/usr/bin/env python3
# Stand-in for an OpenAI-style chat-completions provider (Flora's CUSTOM provider, "Your own server").
# POST .../chat/completions answers from the request: it repeats the last user message with a word
# count; a health check ("ping") gets "ok". GET .../models lists the --models ids. With --key, every
# request must carry "Authorization: Bearer <key>" or gets 401. Listens on 127.0.0.1 only.
# Start: python3 stubs/chat_server.py [--port N] [--key KEY] [--models a,b]
import argparse, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=0)
ap.add_argument("--key", default="")
ap.add_argument("--models", default="echo-small,echo-large")
args = ap.parse_args()


def text_of(content):
    if isinstance(content, list):  # content parts: text and image_url
        return " ".join(p.get("text", "[image]") if p.get("type") == "text" else "[image]" for p in content)
    return content or ""


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if args.key and self.headers.get("Authorization", "") != "Bearer " + args.key:
            self.reply(401, {"error": {"message": "invalid api key"}})
            return False
        return True

    def do_GET(self):
        if not self.path.rstrip("/").endswith("/models"):
            return self.reply(404, {"error": {"message": "not found"}})
        if self.authorized():
            ids = [m for m in args.models.split(",") if m]
            self.reply(200, {"data": [{"id": m, "name": m.replace("-", " ").title(),
                                       "pricing": {"prompt": "0", "completion": "0"}} for m in ids]})

    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "not found"}})
        if not self.authorized():
            return
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
            messages = req["messages"]
        except (ValueError, KeyError):
            return self.reply(400, {"error": {"message": "bad request"}})
        users = [text_of(m.get("content")) for m in messages if m.get("role") == "user"]
        said = users[-1].strip() if users else ""
        answer = "ok" if said == "ping" else "You asked (%d words): %s" % (len(said.split()), said)
        prompt = sum(len(text_of(m.get("content")).split()) for m in messages)
        self.reply(200, {"id": "chatcmpl-stub", "object": "chat.completion", "model": req.get("model", ""),
                         "choices": [{"index": 0, "message": {"role": "assistant", "content": answer},
                                      "finish_reason": "stop"}],
                         "usage": {"prompt_tokens": prompt, "completion_tokens": len(answer.split())}})

    def log_message(self, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("listening on %d" % server.server_address[1], flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass

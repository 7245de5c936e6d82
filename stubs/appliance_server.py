#!/usr/bin/env python3
# Stand-in appliance for Flora's read-only router/NAS checks: an HTTPS server on 127.0.0.1 answering
# OpenWrt's ubus JSON-RPC (POST /ubus: system.board, network.interface.dump) and Synology's
# SYNO.API.Info query (GET /webapi/query.cgi). At start it makes a self-signed CA certificate
# (subject alternative names localhost and 127.0.0.1) with the openssl CLI.
# Usage: python3 stubs/appliance_server.py [--port N]
# Prints "listening on <port>", then "certificate <path of the PEM CA>".
import argparse, json, os, shutil, signal, ssl, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ANONYMOUS = "0" * 32
BOARD = {"kernel": "5.15.150", "hostname": "standin", "model": "Stand-in Router X1",
         "release": {"distribution": "OpenWrt", "version": "23.05.3"}}
INTERFACES = {"interface": [{"interface": "lan", "up": True, "available": True, "proto": "static"},
                            {"interface": "wan", "up": False, "available": True, "proto": "dhcp"}]}
SYNO_APIS = {"SYNO.API.Auth": {"path": "entry.cgi", "minVersion": 1, "maxVersion": 7},
             "SYNO.FileStation.Info": {"path": "entry.cgi", "minVersion": 1, "maxVersion": 2},
             "SYNO.FileStation.List": {"path": "entry.cgi", "minVersion": 1, "maxVersion": 2}}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/ubus":
            return self.reply(404, {})
        try:
            call = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))))
            session, obj, method, _ = call["params"]
        except Exception:
            return self.reply(200, {"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}})
        answer = {"jsonrpc": "2.0", "id": call.get("id")}
        if session == ANONYMOUS:
            # The anonymous session has no ACL for these objects, as on a default rpcd.
            answer["error"] = {"code": -32002, "message": "Access denied"}
        elif (obj, method) == ("system", "board"):
            answer["result"] = [0, BOARD]
        elif (obj, method) == ("network.interface", "dump"):
            answer["result"] = [0, INTERFACES]
        else:
            answer["error"] = {"code": -32601, "message": "Method not found"}
        self.reply(200, answer)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/webapi/query.cgi":
            return self.reply(404, {})
        if query.get("api") != "SYNO.API.Info" or query.get("method") != "query":
            return self.reply(200, {"success": False, "error": {"code": 102}})
        wanted = query.get("query", "ALL").split(",")
        data = {k: v for k, v in SYNO_APIS.items() if "ALL" in wanted or k in wanted}
        self.reply(200, {"success": True, "data": data})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    port = parser.parse_args().port
    folder = tempfile.mkdtemp(prefix="flora-appliance-")
    cert, key = os.path.join(folder, "ca.pem"), os.path.join(folder, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-keyout", key, "-out", cert, "-subj", "/CN=Flora appliance stand-in",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                    "-addext", "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign"],
                   check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"listening on {server.server_address[1]}", flush=True)
    print(f"certificate {cert}", flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        server.serve_forever()
    finally:
        shutil.rmtree(folder, ignore_errors=True)


if __name__ == "__main__":
    main()

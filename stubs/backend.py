#!/usr/bin/env python3
"""Stand-in for the clinic's backend, which can't be had here (not the real server).

Serves the five calls of the app's ApiService from its own state, kept in memory: the codes it
issues and the devices it creates when a code is linked. Each device's display info and playlist
come from a data file (default stubs/devices.json), read again on each request; "{base}" in a URL
there becomes this server's own address. Video files (HLS playlists and segments) are served under
/videos/ from a folder. What the clinic's staff would do on their backend:
  GET    /admin/codes               pending codes
  POST   /admin/codes/{code}/link   link a code: creates the device, answers its id
  GET    /admin/devices             devices
  DELETE /admin/devices/{id}        remove a device
Usage: python3 stubs/backend.py [--port 8765] [--data stubs/devices.json] [--videos stubs/videos]
"""
import argparse, json, mimetypes, os, random, string, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

here = os.path.dirname(os.path.abspath(__file__))
parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8765)
parser.add_argument("--data", default=os.path.join(here, "devices.json"))
parser.add_argument("--videos", default=os.path.join(here, "videos"))
args = parser.parse_args()

lock = threading.Lock()
codes = {}     # code -> {"device_identifier", "device_id" (None until linked)}
devices = {}   # device id -> {"device_identifier", "code"}
mimetypes.add_type("application/vnd.apple.mpegurl", ".m3u8")
mimetypes.add_type("video/mp2t", ".ts")


def new_code():
    while True:
        code = "".join(random.choices(string.ascii_uppercase + string.digits, k=6))
        if code not in codes:
            return code


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parts(self):
        return [p for p in self.path.split("?")[0].split("/") if p]

    def device_data(self, device_id):
        with open(args.data, encoding="utf-8") as f:
            data = json.load(f)
        entry = data.get(device_id, data.get("*", {}))
        base = "http://" + self.headers.get("Host", "localhost:%d" % args.port)
        return json.loads(json.dumps(entry).replace("{base}", base))

    def do_POST(self):
        p = self.parts()
        with lock:
            if p == ["temporary-device-tokens"]:
                length = int(self.headers.get("Content-Length", 0))
                body = json.loads(self.rfile.read(length) or b"{}")
                code = new_code()
                codes[code] = {"device_identifier": body.get("device_identifier"), "device_id": None}
                return self.answer(201, {"device_token": code})
            if len(p) == 4 and p[:2] == ["admin", "codes"] and p[3] == "link":
                entry = codes.get(p[2].upper())
                if entry is None:
                    return self.answer(404, {"message": "Code not found"})
                if entry["device_id"] is None:
                    entry["device_id"] = str(uuid.uuid4())
                    devices[entry["device_id"]] = {"device_identifier": entry["device_identifier"], "code": p[2].upper()}
                return self.answer(200, {"device_id": entry["device_id"]})
        self.answer(404, {"message": "Not found"})

    def do_GET(self):
        p = self.parts()
        with lock:
            if len(p) == 3 and p[0] == "temporary-device-tokens" and p[2] == "check-status":
                entry = codes.get(p[1])
                if entry is None:
                    return self.answer(400, {"message": "Invalid token"})
                return self.answer(200, {"device_id": entry["device_id"], "is_authenticated": entry["device_id"] is not None})
            if p == ["admin", "codes"]:
                return self.answer(200, [{"code": c, **e} for c, e in codes.items() if e["device_id"] is None])
            if p == ["admin", "devices"]:
                return self.answer(200, [{"device_id": d, **e} for d, e in devices.items()])
            known = len(p) >= 3 and p[0] == "devices" and p[1] in devices
        if len(p) >= 3 and p[0] == "devices":
            if not known:
                return self.answer(404, {"message": "Device not found"})
            if p[2:] == ["display-info"]:
                return self.answer(200, self.device_data(p[1]).get("display_info", {}))
            if p[2:] == ["playlists", "videos"]:
                return self.answer(200, self.device_data(p[1]).get("videos", []))
        if p and p[0] == "videos":
            path = os.path.realpath(os.path.join(args.videos, *p[1:]))
            if path.startswith(os.path.realpath(args.videos) + os.sep) and os.path.isfile(path):
                with open(path, "rb") as f:
                    data = f.read()
                self.send_response(200)
                self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                return self.wfile.write(data)
        self.answer(404, {"message": "Not found"})

    def do_DELETE(self):
        p = self.parts()
        with lock:
            if len(p) == 3 and p[:2] == ["temporary-device-tokens", "devices"]:
                device = devices.get(p[2])
                if device is None or codes.pop(device["code"], None) is None:
                    return self.answer(404, {"message": "Token not found"})
                return self.answer(204)
            if len(p) == 3 and p[:2] == ["admin", "devices"]:
                device = devices.pop(p[2], None)
                if device is None:
                    return self.answer(404, {"message": "Device not found"})
                codes.pop(device["code"], None)
                return self.answer(204)
        self.answer(404, {"message": "Not found"})


print("backend stand-in on http://localhost:%d/ (data %s, videos %s)" % (args.port, args.data, args.videos), flush=True)
ThreadingHTTPServer(("", args.port), Handler).serve_forever()

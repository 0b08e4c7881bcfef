#!/usr/bin/env python3
"""Stand-in for the station's PHP CMS API, which can't be had here (standard library only).

Serves every endpoint that RadioApiClient calls, computed from stubs/cms_data.json and the request,
plus placeholder PNGs for uploaded images and a short generated WAV for audio and the live stream.
Usage: python3 stubs/cms_stub.py [PORT]   (0 or none: a free port; prints the base URL, then serves)
"""
import datetime
import json
import math
import os
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cms_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
DEVICES = {}


def png(seed):
    """A 64x64 image of one solid colour, taken from the path so images tell apart."""
    colour = bytes((seed >> shift) & 0xFF | 0x40 for shift in (0, 8, 16))
    rows = b"".join(b"\0" + colour * 64 for _ in range(64))
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav(seconds=2, rate=8000):
    samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate))) for i in range(seconds * rate))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(samples)) + samples)


def relative(published):
    minutes = int((datetime.datetime.now() - datetime.datetime.fromisoformat(published)).total_seconds() // 60)
    for size, one, many in ((1440, "dia", "dias"), (60, "hora", "horas"), (1, "minuto", "minutos")):
        if minutes >= size:
            count = minutes // size
            return f"há {count} {one if count == 1 else many}"
    return "agora"


def on_air(slot, now):
    weekday = (now.weekday() + 1) % 7  # 0 = domingo
    return weekday in slot["dias"] and slot["inicio"] <= now.strftime("%H:%M") < slot["fim"]


def page(items, query, key):
    number, limit = max(1, int(query.get("page", 1))), max(1, int(query.get("limit", 20)))
    ordered = sorted(items, key=lambda item: item["publicado_em"], reverse=True)
    chosen = [dict(item, tempo_relativo=relative(item["publicado_em"])) for item in ordered[(number - 1) * limit:number * limit]]
    return {"success": True, key: chosen, "has_more": number * limit < len(ordered)}


def find(items, query, key, missing):
    for item in items:
        if item["slug"] == query.get("slug"):
            return {"success": True, key: dict(item, tempo_relativo=relative(item["publicado_em"]))}
    return {"success": False, "message": missing}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        path = url.path.lstrip("/")
        if path.endswith(".png"):
            return self.send(png(zlib.crc32(path.encode())), "image/png")
        if path.endswith(".wav"):
            return self.send(wav(), "audio/wav")
        now = datetime.datetime.now()
        if path == "api/radio-app.php":
            schedule = [dict(slot, is_live=on_air(slot, now)) for slot in DATA["schedule"]]
            live = next((slot for slot in schedule if slot["is_live"]), dict(DATA["default_program"], is_live=False))
            station = dict(DATA["station"], stream_url=f"http://{self.headers['Host']}/live/stream.wav")
            body = {"success": True, "data": {"station": station, "now_playing": live, "schedule": schedule, "team": DATA["team"]}}
        elif path == "api/app-config.php":
            body = {"success": True, "data": {"push": DATA["push"]}}
        elif path == "api/noticias.php":
            body = page(DATA["news"], query, "noticias")
        elif path == "api/noticia.php":
            body = find(DATA["news"], query, "noticia", "Notícia não encontrada.")
        elif path == "api/audios.php":
            kind = query.get("type", "all")
            body = page([a for a in DATA["audios"] if kind == "all" or a["tipo"] == kind], query, "audios")
        elif path == "api/audio.php":
            body = find(DATA["audios"], query, "audio", "Conteúdo não encontrado.")
        else:
            return self.send(b"", "text/plain", 404)
        self.send(json.dumps(body).encode(), "application/json")

    def do_POST(self):
        payload = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        token = str(payload.get("token", "")).strip()
        path = urlparse(self.path).path.lstrip("/")
        if path not in ("api/push-register.php", "api/push-unregister.php"):
            return self.send(b"", "text/plain", 404)
        if not token:
            body = {"success": False, "message": "Token obrigatório."}
        elif path == "api/push-register.php":
            DEVICES[token] = payload
            body = {"success": True}
        else:
            DEVICES.pop(token, None)
            body = {"success": True}
        self.send(json.dumps(body).encode(), "application/json")

    def send(self, body, kind, status=200):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()

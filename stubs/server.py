#!/usr/bin/env python3
"""Stand-in for the podcast and radio hosts the app reaches, for runs and tests on this machine.

A small HTTP server (Python 3 standard library only) on http://localhost:8765/ that serves, from
the data kept beside it in stubs/data/:
  /feeds/<name>.xml        the RSS 2.0 feed made from data/feeds/<name>.json, each episode with an
                           enclosure pointing at /audio/<file> and its real length in bytes
  /stations/<name>.pls     the station list data/stations/<name>.json as PLS
  /stations/<name>.m3u     the same list as M3U
  /audio/<file>.wav        a tone of the length data/audio.json gives it, as audio/x-wav with its
                           Content-Length
  /audio/<name>.html       the web page of that audio file, a link to it, as text/html (what a host
                           answers when a download link leads to a page instead of the file)
  /live/<name>             the server's one live stream, as a SHOUTcast v1 server gives it at any
                           path: endless silent MP3 frames at 128 kbit/s, sent in real time
  /7.html                  the SHOUTcast v1 status of that stream: "current listeners,stream
                           status,peak listeners,max listeners,unique listeners,bitrate,song", counted
                           from the listeners connected now; the status is 1 (on the air) while the
                           stream is being served to anyone, and the song is the title (from
                           data/stations/) of the station the last listener tuned to
Anything else is 404. Routes are the ROUTES table at the bottom: one (pattern, handler) line each.

Start it by hand with `python3 stubs/server.py` (the Maven test run starts it itself). If the port is
already taken, it leaves the running server and exits.
"""

import errno
import json
import math
import os
import re
import struct
import sys
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PORT = 8765
BASE = "http://localhost:%d" % PORT
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
RATE = 8000


def read_json(*path):
    """The parsed data file, or None when there is none."""
    try:
        with open(os.path.join(DATA, *path), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return None


def wav(seconds):
    """A mono 8-bit WAV of a 440 Hz tone lasting the given seconds."""
    frames = bytes(int(128 + 60 * math.sin(2 * math.pi * 440 * t / RATE)) for t in range(int(seconds * RATE)))
    header = b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVE"
    header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
    return header + b"data" + struct.pack("<I", len(frames)) + frames


def audio(name):
    seconds = (read_json("audio.json") or {}).get(name)
    if seconds is None:
        return None
    return "audio/x-wav", wav(seconds)


def audio_page(name):
    if name + ".wav" not in (read_json("audio.json") or {}):
        return None
    body = ('<!DOCTYPE html>\n<html><head><title>%s</title></head><body>'
            '<a href="%s/audio/%s.wav">%s</a></body></html>\n' % (name, BASE, name, name))
    return "text/html; charset=utf-8", body.encode("utf-8")


def feed(name):
    data = read_json("feeds", name + ".json")
    if data is None:
        return None
    lengths = read_json("audio.json") or {}
    items = []
    for number, episode in enumerate(data["episodes"]):
        seconds = lengths[episode["audio"]]
        items.append(
            "<item><title>%s</title><description>%s</description><pubDate>%s</pubDate>"
            '<enclosure url="%s/audio/%s" length="%d" type="audio/x-wav"/>'
            "<guid>%s/audio/%s</guid><itunes:duration>%d:%02d</itunes:duration></item>"
            % (escape(episode["title"]), escape(episode["description"]),
               formatdate(data["first_date"] + number * 7 * 86400, usegmt=True),
               BASE, episode["audio"], 44 + int(seconds * RATE), BASE, episode["audio"],
               seconds // 60, seconds % 60))
    body = ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>'
            "<title>%s</title><link>%s/feeds/%s.xml</link><description>%s</description>"
            "<itunes:author>%s</itunes:author>%s</channel></rss>\n"
            % (escape(data["title"]), BASE, name, escape(data["description"]), escape(data["author"]),
               "".join(items)))
    return "application/rss+xml; charset=utf-8", body.encode("utf-8")


def stations(name, kind):
    data = read_json("stations", name + ".json")
    if data is None:
        return None
    entries = data["stations"]
    if kind == "pls":
        lines = ["[playlist]"]
        for number, station in enumerate(entries, 1):
            lines += ["File%d=%s/live/%s" % (number, BASE, station["stream"]),
                      "Title%d=%s" % (number, station["title"]), "Length%d=-1" % number]
        lines += ["NumberOfEntries=%d" % len(entries), "Version=2"]
        return "audio/x-scpls", ("\n".join(lines) + "\n").encode("utf-8")
    lines = ["#EXTM3U"]
    for station in entries:
        lines += ["#EXTINF:-1,%s" % station["title"], "%s/live/%s" % (BASE, station["stream"])]
    return "audio/x-mpegurl", ("\n".join(lines) + "\n").encode("utf-8")


# One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, with zero side info and main data: 417
# bytes that decode to 1152 samples of silence.
FRAME = bytes([0xFF, 0xFB, 0x90, 0xC0]) + bytes(417 - 4)
FRAME_SECONDS = 1152 / 44100
BITRATE = 128
MAX_LISTENERS = 32
listeners = {}  # a connected listener -> (its address, the title of the station it tuned to)
live_lock = threading.Lock()
peak = 0
last_title = ""


def station_title(name):
    for file_name in sorted(os.listdir(os.path.join(DATA, "stations"))):
        for station in read_json("stations", file_name)["stations"]:
            if station["stream"] == name:
                return station["title"]
    return name


def live(name, client):
    """The live stream as chunks, sent in real time; the listener counts while it is read."""
    with live_lock:
        if len(listeners) >= MAX_LISTENERS:
            return None

    def frames():
        global peak, last_title
        key, title = object(), station_title(name)
        with live_lock:
            listeners[key] = (client, title)
            peak = max(peak, len(listeners))
            last_title = title
        try:
            # About two seconds at once for the player's buffer, then a quarter second at a time.
            yield FRAME * 76
            while True:
                time.sleep(FRAME_SECONDS * 10)
                yield FRAME * 10
        finally:
            with live_lock:
                del listeners[key]
    return "audio/mpeg", frames()


def status():
    with live_lock:
        current = len(listeners)
        unique = len(set(address for address, title in listeners.values()))
        body = "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % (
            current, 1 if current else 0, peak, MAX_LISTENERS, unique, BITRATE,
            escape(last_title) if current else "")
    return "text/html", body.encode("utf-8")


# (path pattern, handler taking the pattern's groups and returning (content type, body) or None)
ROUTES = [
    (r"/feeds/(\w+)\.xml", feed),
    (r"/stations/(\w+)\.(pls|m3u)", stations),
    (r"/audio/(\w+\.wav)", audio),
    (r"/audio/(\w+)\.html", audio_page),
    (r"/live/(\w+)", live),
    (r"/7\.html", status),
]
# The handlers that also take the client's address.
CLIENT_HANDLERS = (live,)


class Handler(BaseHTTPRequestHandler):
    def answer(self, send_body):
        path = self.path.split("?", 1)[0]
        for pattern, handler in ROUTES:
            match = re.fullmatch(pattern, path)
            if match:
                groups = match.groups()
                if handler in CLIENT_HANDLERS:
                    groups += (self.client_address[0],)
                found = handler(*groups)
                if found is not None:
                    content_type, body = found
                    self.send_response(200)
                    self.send_header("Content-Type", content_type)
                    if isinstance(body, bytes):
                        self.send_header("Content-Length", str(len(body)))
                        self.end_headers()
                        if send_body:
                            self.wfile.write(body)
                        return
                    # A stream: sent until the client goes away.
                    self.end_headers()
                    try:
                        while send_body:
                            self.wfile.write(next(body))
                            self.wfile.flush()
                    except (BrokenPipeError, ConnectionResetError):
                        pass
                    finally:
                        body.close()
                    return
        self.send_error(404)

    def do_GET(self):
        self.answer(True)

    def do_HEAD(self):
        self.answer(False)


def main():
    try:
        server = ThreadingHTTPServer(("", PORT), Handler)
    except OSError as e:
        if e.errno == errno.EADDRINUSE:
            print("port %d is taken: leaving the server that runs there" % PORT)
            return 0
        raise
    print("serving %s" % BASE)
    sys.stdout.flush()
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())

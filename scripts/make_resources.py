#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art under src/main/resources.

Run from the repository root: python3 scripts/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png_bytes(w, h, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def png(path, w, h, rgb=(96, 96, 96)):
    """A blank placeholder of one colour."""
    write(path, png_bytes(w, h, rgb))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def midi(path, note):
    """A valid one-track MIDI file: one note, then the end of the track."""
    track = bytes([0, 0x90, note, 64, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def settings():
    # 20 bytes skipped, then the screen size, the title, digit-digit-demo-name and the crack count.
    write("/scnb.png", b"\x89PNG\r\n\x1a\n" + bytes(12) + utf("240x320") + utf("Game") + utf("120Game")
          + struct.pack(">i", 3))


def logo():
    # DrawUtil.loadBundledImage: /ce.mid holds the PNG's total length and then its bytes from
    # offset 4; /cf.mid the rest, without the IEND chunk's last eight bytes.
    data = png_bytes(100, 50, (255, 255, 255))
    body = data[4:-8]
    half = len(body) // 2
    write("/ce.mid", struct.pack(">I", len(data)) + body[:half])
    write("/cf.mid", body[half:])


def title():
    png("/intro/backGround.png", 240, 320, (0, 0, 64))
    png("/intro/brand.png", 20, 67, (128, 64, 0))
    png("/intro/darkword.png", 80, 38, (64, 64, 64))
    png("/intro/sunword.png", 80, 38, (255, 200, 0))
    png("/intro/6.png", 45, 25)
    png("/intro/7.png", 42, 24)
    png("/intro/backmenu.png", 40, 20)


if __name__ == "__main__":
    settings()
    logo()
    for i, note in enumerate((60, 64, 67)):
        midi("/%d.mid" % i, note)
    title()

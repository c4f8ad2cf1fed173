#!/usr/bin/env python3
"""Writes the resources of both MIDlet suites into res/g and res/jump.

Texts come from the readable *.txt files beside this script: a "[section]" line starts a
section, and each line under it is "<index> <text>"; missing indices are empty strings. Art is
blank placeholder PNG of plain colour, and the sound bank holds two short silent WAV sounds.
Run: python3 res/src/make.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
G = os.path.join(HERE, "..", "g")
JUMP = os.path.join(HERE, "..", "jump")


def png(width, height, colour):
    """A PNG of width x height; colour is an (r, g, b) or a function of (x, y) giving one."""
    pick = colour if callable(colour) else (lambda x, y: colour)
    rows = b"".join(b"\0" + b"".join(bytes(pick(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def short_image(data):
    return struct.pack(">h", len(data)) + data


def sound_bank():
    """Two sounds, event 0 (menu music) and event 1 (level music): silent WAV, MIME byte 1."""
    samples = b"\x80" * 64
    wav = (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
           + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data"
           + struct.pack("<I", len(samples)) + samples)
    out = struct.pack(">h", 2)
    for event in (0, 1):
        out += b"\0" + struct.pack(">h", len(wav)) + wav + b"\x01" + struct.pack(">h", 1) + bytes([event]) + b"\0\0"
    return out


def sections(name):
    result, current = [], None
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.startswith("["):
                current = {}
                result.append(current)
            elif line.strip():
                index, _, text = line.partition(" ")
                current[int(index)] = text
    return result


def text_file(name):
    out = b""
    for section in sections(name):
        count = max(section) + 1 if section else 0
        out += struct.pack(">h", count) + b"".join(utf(section.get(i, "")) for i in range(count))
    return out


def write(folder, name, data):
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)


def g_suite():
    # Key table by index (GameCanvas.mapSoftKey): 0 left soft, 1 right soft, 3 fire, 7 up, 8 down,
    # 9 left, 10 right, 11 accept and pause (left soft), 12 back (right soft), 14 '0'.
    keys = [-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6, -7, 0, 48]
    icons = [(200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60)]
    groups = [[png(96, 32, (255, 160, 0))], [png(16, 16, (255, 255, 255))], [png(12, 12, c) for c in icons]]
    images = b"".join(bytes([len(g)]) + b"".join(short_image(i) for i in g) for g in groups)
    write(G, "l", struct.pack(">h", 0) + struct.pack("15b", *keys) + b"\0"
          + bytes([sum(len(g) for g in groups)]) + images + sound_bank())
    # Sheet 0: the runner, 8 frames of 16 x 24 in a row per skin; sheet 1: the hurdle.
    skins = [(255, 255, 0), (255, 80, 200), (80, 255, 255)]
    runner = png(128, 72, lambda x, y: skins[y // 24])
    spr = bytes([2]) + short_image(runner) + short_image(png(16, 16, (200, 40, 40))) + struct.pack(">h", 4)
    for skin in range(3):
        spr += bytes([0, 16, 24, 1, 8]) + bytes(range(skin * 8, skin * 8 + 8))
    spr += bytes([1, 16, 16, 1, 1, 0])
    write(G, "spr", spr)
    write(G, "lang", struct.pack(">h", 2) + utf("en") + utf("de"))
    for code in ("en", "de"):
        write(G, "text__%s.txt" % code, text_file("g_%s.txt" % code))
        write(G, "lp__" + code, png(32, 20, (40, 40, 160) if code == "en" else (160, 40, 40)))
    write(G, "lpok", png(16, 12, (0, 200, 0)))
    write(G, "lm", short_image(png(64, 64, (0, 120, 200))) + short_image(png(16, 8, (255, 255, 255))))
    write(G, "br", png(120, 80, (255, 200, 0)))
    write(G, "sp", png(120, 80, (0, 160, 255)))
    for name in ["sanfran", "london", "cairo", "won"] + ["pict%d" % i for i in range(6)]:
        write(G, name, b"\0" + short_image(png(96, 48, (90, 140, 90))))


def jump_suite():
    write(JUMP, "l", sound_bank())
    write(JUMP, "lang", struct.pack(">h", 1) + utf("en"))
    write(JUMP, "text__en.txt", text_file("jump_en.txt"))
    write(JUMP, "menubar.png", png(128, 10, (40, 40, 120)))


if __name__ == "__main__":
    g_suite()
    jump_suite()

#!/usr/bin/env python3
"""Writes the game's text tables from the listings beside this script.

Each <language>.txt holds one string a line, "id<TAB>text"; '|' breaks the
line in word-wrapped text. For each listing this writes, under
src/main/resources:
  <language>.mbg   big-endian short N, then N bytes: every string as glyph
                   indexes into TextRenderer's charset, ended by -1
  <language>.mbgt  big-endian short count, then count big-endian shorts:
                   where each string id starts in the .mbg data
Run: python3 src/main/text/mbg.py
"""
import os
import struct

# TextRenderer.glyphCharset, index for index
CHARSET = ("!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
           "\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3"
           "\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea"
           "\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc"
           " /'0123456789-#*@| ")
LANGUAGES = ["english", "french", "italian", "german", "spanish"]

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "..", "resources")
for language in LANGUAGES:
    strings = {}
    with open(os.path.join(here, language + ".txt"), encoding="utf-8") as listing:
        for line in listing:
            if line.strip():
                key, text = line.rstrip("\n").split("\t", 1)
                strings[int(key)] = text
    data = bytearray()
    offsets = []
    for key in range(max(strings) + 1):
        offsets.append(len(data))
        data += bytes(CHARSET.index(c) for c in strings.get(key, "")) + b"\xff"
    with open(os.path.join(out, language + ".mbg"), "wb") as f:
        f.write(struct.pack(">h", len(data)) + data)
    with open(os.path.join(out, language + ".mbgt"), "wb") as f:
        f.write(struct.pack(">h%dh" % len(offsets), len(offsets), *offsets))

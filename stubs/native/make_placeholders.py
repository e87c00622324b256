#!/usr/bin/env python3
"""Writes the placeholder files read by the stand-in for the native engine libandroidsdk
(formats in stubs/native/androidsdk.c): the template model that stands in for the SDK's
assets/unified_model.pb, and the avatar files served by the avatar API stand-in
(shape.pb, sd.ply, sd.ply.gz, idle.pb, mono.pb). Deterministic; run from anywhere."""
import gzip
import math
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
ASSETS = os.path.join(ROOT, "001_avatarkit", "src", "main", "assets")
FILES = os.path.join(ROOT, "stubs", "server", "files")
POINTS = 200
FRAME_FLOATS = 421
TRANSLATION, JAW = 403, 409


def floats(values):
    return struct.pack("<%df" % len(values), *values)


def points():
    # A head-sized ellipsoid of splats on a golden-angle spiral: x y z, r g b, opacity,
    # scale x y z, rotation x y z.
    out = []
    for i in range(POINTS):
        y = 1 - 2 * (i + 0.5) / POINTS
        r = math.sqrt(1 - y * y)
        a = i * 2.399963
        out += [0.09 * r * math.cos(a), 0.12 * y, 0.1 * r * math.sin(a),
                0.8, 0.6 - 0.2 * y, 0.5, 0.9, 0.01, 0.01, 0.01, 0.0, 0.0, 0.0]
    return out


def animation(frames, jaw, sway):
    out = []
    for f in range(frames):
        p = [0.0] * FRAME_FLOATS
        t = 2 * math.pi * f / frames
        p[TRANSLATION] = sway * math.sin(t)
        p[TRANSLATION + 1] = sway * 0.5 * math.sin(2 * t)
        p[JAW] = jaw * (0.5 - 0.5 * math.cos(t))
        for k in range(10):
            p[300 + k] = 0.1 * math.sin(t + k)
        out += p
    return b"AKAN" + struct.pack("<i", frames) + floats(out)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    write(os.path.join(ASSETS, "unified_model.pb"), b"AKTM placeholder template model\n")
    ply = b"AKGS" + struct.pack("<i", POINTS) + floats(points())
    write(os.path.join(FILES, "shape.pb"), b"AKSH placeholder shape\n")
    write(os.path.join(FILES, "sd.ply"), ply)
    # Stored blocks only (level 0), as the stand-in reads; mtime 0 keeps the bytes fixed.
    write(os.path.join(FILES, "sd.ply.gz"), gzip.compress(ply, compresslevel=0, mtime=0))
    write(os.path.join(FILES, "idle.pb"), animation(8, 0.05, 0.002))
    write(os.path.join(FILES, "mono.pb"), animation(4, 0.3, 0.0))


if __name__ == "__main__":
    main()

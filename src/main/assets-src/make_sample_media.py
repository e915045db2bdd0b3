#!/usr/bin/env python3
"""Writes the binary placeholder assets that are not the database:

  src/main/assets/bg.png, logo@2x.png          top-menu banner and logo (plain solid colours)
  src/main/assets/suLogo_small.png, wayin.png  small images named in reading HTML of some editions
  src/main/assets/audio/Tuesday 15 December 2026.mp3
        the sample Advent reading's audio: about one second, four quarter-second tones, one per
        chapter row in ZAUDIOCHAPTER (introduction, reading, reflection, collect). The file name
        is BRFReading.getAudioFileFormattedDate() ("EEEE d MMMM yyyy") of the reading dated
        2026-12-15 00:00 UTC.

PNGs are written with zlib/struct only. The tone is synthesised as WAV with the wave module and
encoded by lame (Debian: apt-get install lame); without lame the PNGs are still written and the
script says so.
"""

import math
import os
import shutil
import struct
import subprocess
import sys
import tempfile
import wave
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.normpath(os.path.join(HERE, "..", "assets"))

AUDIO_NAME = "Tuesday 15 December 2026.mp3"
TONES_HZ = [440, 554, 659, 880]  # one per chapter, 0.25 s each


def png(path, width, height, rgb):
    """Solid-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    row = b"\x00" + bytes(rgb) * width  # filter type 0 per row
    raw = row * height
    data = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(data)


def tone_wav(path, rate=22050):
    """Mono 16-bit WAV: the TONES_HZ tones, 0.25 s each, with 10 ms fades at each edge."""
    seg = int(rate * 0.25)
    fade = int(rate * 0.01)
    frames = bytearray()
    for hz in TONES_HZ:
        for i in range(seg):
            gain = min(1.0, i / fade, (seg - 1 - i) / fade)
            sample = int(0.4 * 32767 * gain * math.sin(2 * math.pi * hz * i / rate))
            frames += struct.pack("<h", sample)
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(bytes(frames))


def mp3(path):
    lame = shutil.which("lame")
    if not lame:
        print("lame not found: MP3 not written (apt-get install lame)", file=sys.stderr)
        return False
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, "tone.wav")
        tone_wav(wav)
        subprocess.run([lame, "--quiet", "-m", "m", "-b", "32", "--tt", "Sample tone", wav, path],
                       check=True)
    return True


def main():
    png(os.path.join(ASSETS, "bg.png"), 320, 80, (0x33, 0x66, 0x33))
    png(os.path.join(ASSETS, "logo@2x.png"), 120, 120, (0xF5, 0xEF, 0xEF))
    png(os.path.join(ASSETS, "suLogo_small.png"), 23, 17, (0x1A, 0x4F, 0x8B))
    png(os.path.join(ASSETS, "wayin.png"), 76, 26, (0x8B, 0x1A, 0x1A))
    if mp3(os.path.join(ASSETS, "audio", AUDIO_NAME)):
        print("wrote audio/" + AUDIO_NAME)
    print("wrote bg.png, logo@2x.png, suLogo_small.png, wayin.png")


if __name__ == "__main__":
    main()

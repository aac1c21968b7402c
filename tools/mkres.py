#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources and checks them.

    python3 tools/mkres.py

Writes en.lng (strings), game.dat (shapes and levels), the placeholder PNGs (every frame one
flat colour) and the silent 1.mid .. 5.mid, then reads en.lng and game.dat back the way the
Java code does (StringTable.loadStrings; GameCanvas2.loadLevel and the object loader in
GameGraphics). settings.ini is written by hand; the image sizes here match it (psize 18).
It also checks the hand-written settings.ini against the traps the loader has.
Standard library only.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# en.lng: 118 entries. Empty entries are indices the code never reads.
# ---------------------------------------------------------------------------------------------
STRINGS = {
    1: "Main menu",
    2: "Continue",
    3: "New game",
    5: "About",
    6: "Help",
    7: "Exit",
    10: "On",
    11: "Off",
    12: "Back",
    13: "Background",
    14: "Music",
    15: "Play with sound?",
    16: "Yes",
    17: "No",
    19: "Select",
    21: "Skip",
    23: "New high score",
    24: "High scores",
    25: "Options",
    26: "Back",
    27: "Exit the game?",
    28: "Music",
    29: "Graphics",
    30: "Language",
    31: "Reset progress",
    32: "Delete the saved game, the options and the high scores?",
    35: "Level",
    37: "The blocks have reached the top.",
    38: "Blocks\nVersion %s\n\nA falling-block puzzle with soft, bouncy blocks.",
    39: "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
    40: "Enter your name:\n\n%s\n\nUp and down pick a letter, right adds one, left deletes.",
    41: "Menu",
    42: "OK",
    43: "Page",
    44: "of",
    46: "Resume",
    47: "Effects",
    51: "%s colours!",
    53: "The game is paused.\nPress fire to go on.",
    54: ("Pieces fall into the pit. Left and right steer a piece, down pushes it and fire "
         "turns it.\n---\nWhen three or more blocks of one colour touch, they blink and vanish. "
         "Each block scores one point, a special block five.\n---\nA bomb clears the blocks "
         "around it, dynamite clears its row. Every 25 points earn one more of either.\n\n"
         "The game is over when the blocks reach the top."),
    55: "+1 bomb",
    56: "+1 dynamite",
    57: "Chain of %s!",
    58: "Levels",
    59: "Tutorial",
    60: "Mode",
    61: "Blocks",
    62: "Counted blocks",
    63: "Chains",
    64: "Time",
    65: "Target",
    66: "Level complete!",
    68: "Goal",
    69: "Score %s points",
    70: "Clear the counted blocks",
    71: "Make chains of %s blocks: %s needed",
    72: "Survive %s",
    73: "Reach %s points",
    76: "Endless",
    77: "Play on and on. Each level brings faster blocks, and sometimes more colours.",
    78: "Campaign",
    79: "Fifty levels with goals of every kind, after a short tutorial.",
    80: "Campaign",
    81: "Endless blocks",
    82: "Endless time",
    83: "Faster!",
    84: "The end",
    85: "Congratulations!\nYou have cleared every level.",
    87: "Continue?",
    # Tutorial pairs: title 88 + 2k, text 89 + 2k for level 52 + k.
    88: "Steering",
    89: "Pieces fall into the pit. Left and right steer them, down pushes them.\n\n"
        "Fire goes to the next step, Skip ends the tutorial.",
    90: "Matching",
    91: "Three or more touching blocks of one colour blink and vanish.",
    92: "Pieces",
    93: "Linked blocks fall together as one piece. In the game, fire turns a piece.",
    94: "Bombs",
    95: "A bomb clears every block near it.",
    96: "Dynamite",
    97: "Dynamite clears the row it lands in.",
    98: "Specials",
    99: "Special blocks score five points. Grey stones never vanish. A white block "
        "matches any colour.",
    100: "Game over",
    101: "Chain of %s or more!",
    102: "The current game will be lost.",
    103: "Paused",
    104: "Keep going as long as you can while the blocks fall ever faster.",
    105: "Demo version",
    106: "Demo",
    107: "This demo plays the first levels of the campaign.",
    108: "Blocks demo\nVersion %s",
    109: "More games",
    110: "Visit the site for more games?",
    111: "Full game",
    112: "Get the full game with all fifty levels and both endless modes?",
    113: "Play demo",
    114: "Time left: %U s",
    115: "Demo levels: %U",
    116: "Demo over",
    117: "Thank you for playing the demo. Get the full game to play on.",
}
NSTRINGS = 118


def mutf8(s):
    """Java's modified UTF-8 (DataOutputStream.writeUTF body): U+0000 is C0 80."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def write_utf(s):
    body = mutf8(s)
    assert len(body) <= 65535
    return struct.pack(">H", len(body)) + body


def make_lng():
    entries = [STRINGS.get(i, "") for i in range(NSTRINGS)]
    return write_utf("".join(entries)) + write_utf("".join(chr(len(e)) for e in entries))


# ---------------------------------------------------------------------------------------------
# game.dat: u32 offset of the level list, then the shape list (from offset 4), then the levels.
# Each record is a u32 length and its bytes.
# ---------------------------------------------------------------------------------------------
L = -1  # plain link (third index 0xFF)
SHAPES = [  # (w, h, cells row-major, links as (a, b, c) cell indices)
    (1, 1, [1], []),                                                  # 0 single (bombs, dynamite)
    (2, 1, [1, 1], [(0, 1, L)]),                                      # 1 flat domino
    (1, 2, [1, 1], [(0, 1, L)]),                                      # 2 upright domino
    (2, 2, [1, 1, 1, 1], [(0, 1, L), (2, 3, L), (0, 2, L), (1, 3, L), (0, 3, L)]),  # 3 square
    (2, 3, [1, 0, 1, 0, 1, 1], [(0, 2, L), (2, 4, L), (4, 5, L), (0, 4, L), (2, 5, L)]),  # 4 L
    (3, 1, [1, 1, 1], [(0, 1, L), (1, 2, L), (0, 2, L)]),             # 5 bar of three
    (3, 2, [1, 1, 1, 0, 1, 0], [(0, 1, L), (1, 2, L), (1, 4, L), (0, 4, L), (2, 4, L)]),  # 6 T
]

# Piece kinds: 0 colours, 1 special tiles 6-8, 2 dynamite, 3 bomb, 5 cloner, 7 stone.
# Piece sets: (shape, kind, weight) triples.
SETS = {
    "a": [(0, 0, 3), (1, 0, 2)],
    "b": [(0, 0, 2), (1, 0, 2), (2, 0, 2)],
    "c": [(0, 0, 2), (1, 0, 2), (2, 0, 2), (3, 0, 1)],
    "d": [(0, 0, 2), (1, 0, 2), (2, 0, 2), (3, 0, 1), (4, 0, 1), (5, 0, 1)],
    "e": [(0, 0, 2), (1, 0, 2), (2, 0, 2), (3, 0, 1), (4, 0, 1), (5, 0, 1), (6, 0, 1)],
}
# Extras: B bomb and D dynamite (the weight is the stock given), S stone, X special, C cloner.
EXTRA = {"B": (0, 3), "D": (0, 2), "S": (0, 7), "X": (0, 1), "C": (0, 5)}

# Campaign 1-50. goal by mode: 0/4 points, 1 count of each of kinds 0-3, 2 (chain size,
# chains needed), 3 seconds to survive. obj: "" none, "f1"/"f2" fill rows, "r" stone block.
CAMPAIGN = [
    # col mode goal     drop  set extras obj
    (3, 0, 10,       3000, "a", "",    ""),   # 1
    (3, 4, 15,       2900, "a", "",    ""),   # 2
    (3, 2, (3, 2),   2900, "b", "",    ""),   # 3
    (4, 1, 3,        2800, "b", "",    ""),   # 4
    (3, 3, 45,       2800, "b", "",    ""),   # 5
    (3, 0, 20,       2700, "b", "",    "f1"),  # 6
    (4, 4, 25,       2700, "b", "B1",  ""),   # 7
    (4, 2, (3, 3),   2600, "c", "",    ""),   # 8
    (4, 1, 4,        2600, "c", "",    ""),   # 9
    (4, 3, 60,       2500, "c", "B2",  ""),   # 10
    (4, 0, 30,       2500, "c", "D1",  ""),   # 11
    (4, 4, 35,       2400, "c", "",    "f1"),  # 12
    (4, 2, (4, 3),   2400, "c", "B1",  ""),   # 13
    (4, 1, 5,        2300, "c", "",    ""),   # 14
    (4, 3, 75,       2300, "c", "D1",  ""),   # 15
    (4, 0, 40,       2200, "d", "",    ""),   # 16
    (4, 4, 45,       2200, "d", "S1",  ""),   # 17
    (5, 2, (4, 3),   2100, "d", "",    "f1"),  # 18
    (5, 1, 5,        2100, "d", "",    ""),   # 19
    (5, 3, 90,       2000, "d", "B2",  ""),   # 20
    (5, 0, 50,       2000, "d", "X1",  ""),   # 21
    (5, 4, 55,       1950, "d", "C1",  ""),   # 22
    (5, 2, (5, 3),   1900, "d", "B1",  ""),   # 23
    (5, 1, 6,        1850, "d", "",    "f2"),  # 24
    (5, 3, 100,      1800, "d", "D1",  ""),   # 25
    (5, 0, 60,       1800, "e", "S1",  ""),   # 26
    (5, 4, 65,       1750, "e", "X1",  ""),   # 27
    (5, 2, (4, 4),   1700, "e", "B1",  ""),   # 28
    (5, 1, 7,        1700, "e", "",    ""),   # 29
    (5, 3, 110,      1650, "e", "D1",  "f2"),  # 30
    (5, 0, 70,       1650, "e", "C1",  ""),   # 31
    (5, 4, 75,       1600, "e", "S1",  "r"),  # 32
    (5, 2, (5, 4),   1600, "e", "B2",  ""),   # 33
    (5, 1, 8,        1550, "e", "",    ""),   # 34
    (5, 3, 120,      1550, "e", "B1",  ""),   # 35
    (6, 0, 80,       1500, "e", "X1",  "f2"),  # 36
    (6, 4, 85,       1500, "e", "D1",  ""),   # 37
    (6, 2, (4, 4),   1450, "e", "C1",  ""),   # 38
    (6, 1, 8,        1450, "e", "",    "r"),  # 39
    (6, 3, 130,      1400, "e", "S1",  ""),   # 40
    (6, 0, 90,       1400, "e", "B1",  ""),   # 41
    (6, 4, 95,       1350, "e", "X1",  "f2"),  # 42
    (6, 2, (5, 4),   1350, "e", "D1",  ""),   # 43
    (6, 1, 9,        1300, "e", "",    ""),   # 44
    (6, 3, 140,      1300, "e", "C1",  "r"),  # 45
    (6, 0, 100,      1250, "e", "S1",  ""),   # 46
    (6, 4, 105,      1250, "e", "B2",  ""),   # 47
    (6, 2, (5, 5),   1200, "e", "X1",  "f2"),  # 48
    (6, 1, 10,       1200, "e", "",    ""),   # 49
    (6, 3, 150,      1200, "e", "D2",  ""),   # 50
]

# Tutorial 52-57 (strings 88-99): pieces come in table order, so (shape, kind) keys are
# distinct. Mode 3 with a 20 s limit ends each step; fire skips it.
TUTORIAL = [
    # col pieces                                          obj
    (3, [(0, 0, 1), (1, 0, 1), (2, 0, 1)],                ""),    # 52 steering
    (2, [(0, 0, 1), (1, 0, 1), (2, 0, 1), (3, 0, 1)],     ""),    # 53 matching
    (3, [(3, 0, 1), (4, 0, 1), (5, 0, 1), (6, 0, 1)],     ""),    # 54 pieces
    (3, [(0, 0, 1), (0, 3, 2)],                           "f1"),  # 55 bombs
    (3, [(0, 0, 1), (0, 2, 2)],                           "f2"),  # 56 dynamite
    (3, [(0, 1, 1), (0, 7, 1), (0, 5, 1), (1, 0, 1)],     ""),    # 57 specials
]

# Endless 58-71 (blocks) and 72-85 (time): goals are absolute scores; 71 and 85 never advance.
ENDLESS_COLOURS = [3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 6, 6]
ENDLESS_GOALS = [30, 70, 120, 180, 250, 330, 420, 520, 630, 750, 880, 1020, 1170, 1330]
ENDLESS_SETS = ["b", "b", "c", "c", "c", "d", "d", "d", "e", "e", "e", "e", "e", "e"]


def rec(b):
    return struct.pack(">I", len(b)) + bytes(b)


def s8(v):
    assert -128 <= v <= 127, v
    return struct.pack(">b", v)


def s16(v):
    assert -32768 <= v <= 32767 and v != -32768, v
    return struct.pack(">h", v)


def byte_array(vals):
    assert len(vals) <= 127
    return s8(len(vals)) + b"".join(s8(v) for v in vals)


def shape_record(w, h, cells, links):
    assert len(cells) == w * h
    flat = []
    for a, b, c in links:
        flat += [a, b, c]
    return bytes([w, h, 0] + cells + [len(flat)]) + bytes(v & 0xFF for v in flat)


def obj_fill(rows):
    """Object record {0, rows}: fills the bottom rows with blocks of alternating colours."""
    return (byte_array([]) + s16(0) + s16(0) + b"\0" + b"\0" + byte_array([])
            + byte_array([0, rows]) + s8(0) + byte_array([]) + s8(0) + s8(0) + s16(-1))


def obj_rock():
    """A fixed 2x2 stone block (shape 3, kind 7), centred at the bottom."""
    return (byte_array([3, 7, 1]) + s16(0x2001) + s16(0x2005) + b"\0" + b"\0" + byte_array([])
            + byte_array([]) + s8(0) + byte_array([]) + s8(0) + s8(1) + s16(-1))


def objects(code):
    objs = []
    if code.startswith("f"):
        objs.append(obj_fill(int(code[1:])))
    elif code == "r":
        objs.append(obj_rock())
    return s8(len(objs)) + b"".join(objs)


def level_record(colours, columns, mode, goal, minchain, chains, seconds, drop, pairs, pieces,
                 objcode=""):
    flat = [v for t in pieces for v in t]
    return (s8(colours) + s8(columns) + s8(mode) + s16(goal) + s8(minchain) + s8(chains)
            + s16(seconds) + s16(drop) + byte_array(pairs) + byte_array(flat) + objects(objcode))


def with_extras(set_name, extras):
    pieces = list(SETS[set_name])
    for i in range(0, len(extras), 2):
        shape, kind = EXTRA[extras[i]]
        pieces.append((shape, kind, int(extras[i + 1])))
    return pieces


def campaign_record(colours, mode, goal, drop, set_name, extras, obj):
    pairs, minchain, chains, seconds, points = [], 0, 0, -1, 0
    if mode in (0, 4):
        points = goal
    elif mode == 1:
        pairs = [0, goal, 1, goal, 2, goal, 3, goal]
        assert colours >= 4 and not extras
    elif mode == 2:
        minchain, chains = goal
    elif mode == 3:
        seconds = goal
    return level_record(colours, 8, mode, points, minchain, chains, seconds, drop, pairs,
                        with_extras(set_name, extras), obj)


def make_dat():
    levels = [campaign_record(*row) for row in CAMPAIGN]                                 # 1-50
    levels.append(level_record(6, 8, 0, 100, 0, 0, -1, 2000, [], SETS["e"]))           # 51
    for colours, pieces, obj in TUTORIAL:                                               # 52-57
        levels.append(level_record(colours, 8, 3, 0, 0, 0, 20, 2500, [], pieces, obj))
    for mode, seconds in ((0, -1), (3, 60)):                                            # 58-85
        for k in range(14):
            extras = "B1" if k % 3 == 2 else ("D1" if k % 3 == 1 and k > 3 else "")
            levels.append(level_record(ENDLESS_COLOURS[k], 6, mode, ENDLESS_GOALS[k], 0, 0,
                                       seconds, 3000 - 150 * k, [],
                                       with_extras(ENDLESS_SETS[k], extras)))
    assert len(levels) == 85
    shapes = b"".join(rec(shape_record(*s)) for s in SHAPES)
    return struct.pack(">I", 4 + len(shapes)) + shapes + b"".join(rec(l) for l in levels)


# ---------------------------------------------------------------------------------------------
# PNG placeholders: a grid of frames, each one flat RGBA colour (None = fully transparent).
# ---------------------------------------------------------------------------------------------
def png(width, height, pixel_at):
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = b"".join(b"\0" + b"".join(pixel_at(x, y) for x in range(width))
                    for y in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def rgba(c):
    return b"\0\0\0\0" if c is None else struct.pack(">I", c << 8 | 0xFF)


def grid_png(fw, fh, colours, columns):
    rows_n = (len(colours) + columns - 1) // columns
    cells = [rgba(c) for c in colours] + [rgba(None)] * (rows_n * columns - len(colours))
    return png(fw * columns, fh * rows_n, lambda x, y: cells[y // fh * columns + x // fw])


# Block kinds 0-5 colours, 6-8 special tiles, 9 stone, 10 unused, 11 bomb, 12 dynamite,
# 13 cloner, 14-15 spare.
KINDS = [0xE04040, 0x40C040, 0x4060E0, 0xE0D040, 0xC040C0, 0x40C0C0, 0xF0A030, 0xA0F030,
         0x30A0F0, 0x808080, 0x606060, 0x303030, 0xFF6000, 0xFFFFFF, 0x404040, 0x404040]
PSIZE = 18


def images():
    mini = KINDS[:10] + KINDS[11:14] + [0x404040] * 3          # preview: tiles >= 11 move down one
    return {
        "font.png": grid_png(5, 8, [0xE0E0E0] * 96, 16),       # 94 glyphs used (ASCII 33-126)
        "cursor.png": grid_png(8, 8, [0xFFFF40, 0xFFFF40, 0xFFFFFF, 0xFFFFFF], 4),
        "keys.png": grid_png(12, 12, [0x6080FF] * 4, 4),
        "icons.png": grid_png(24, 24, [0xE04040, 0x40C040, 0x4060E0], 3),
        "misc.png": grid_png(10, 10, [0xB0B0B0, 0xFF6000, 0xFFD700, 0x80C0FF, 0xC080FF], 5),
        "blocks.png": grid_png(PSIZE, PSIZE, KINDS, 8),
        "mblocks.png": grid_png(10, 10, mini, 8),
        "stars.png": grid_png(4, 4, [c for c in KINDS[:6] + [0xFFFFFF] for _ in range(4)], 4),
        "expl.png": grid_png(PSIZE, PSIZE, [0xFFF080, 0xFFC040, 0xFF8020, 0xC04010], 4),
        "bg.png": grid_png(PSIZE, PSIZE, [0x102040, 0x102040, 0x102040, 0x102040, 0x000010], 5),
        "splash1.png": grid_png(120, 60, [0x3050A0], 1),
        "splash2.png": grid_png(120, 60, [0xA05030], 1),
    }


def midi():
    """Format 0, one track, division 96; the track holds only end-of-track after 96 ticks."""
    track = b"\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------------------------------------
# Checks: read the files back the way the Java code does.
# ---------------------------------------------------------------------------------------------
def read_utf(data, pos):
    n = struct.unpack_from(">H", data, pos)[0]
    body, pos, out, i = data[pos + 2:pos + 2 + n], pos + 2 + n, [], 0
    while i < len(body):
        b = body[i]
        if b < 0x80:
            out.append(b); i += 1
        elif b >> 5 == 6:
            out.append((b & 0x1F) << 6 | body[i + 1] & 0x3F); i += 2
        else:
            out.append((b & 0x0F) << 12 | (body[i + 1] & 0x3F) << 6 | body[i + 2] & 0x3F); i += 3
    return "".join(map(chr, out)), pos


def check_lng(data):
    text, pos = read_utf(data, 0)
    lengths, pos = read_utf(data, pos)
    assert pos == len(data) and len(lengths) == NSTRINGS, "wrong string count"
    s, off = [], 0
    for ch in lengths:
        s.append(text[off:off + ord(ch)]); off += ord(ch)
    assert off == len(text)
    assert s[39] and all(c.isupper() for c in s[39])
    for i in (38, 51, 57, 69, 72, 73, 101, 108):
        assert s[i].count("%s") == 1, i
    assert s[71].count("%s") == 2 and "%U" in s[114] and "%U" in s[115]
    assert "%s" in [line.strip() for line in s[40].split("\n")]
    assert all(32 <= ord(c) < 127 or c == "\n" for c in text), "font covers ASCII only"
    return s


class Reader:
    """GameCanvas' readers over the first 7000 bytes of game.dat."""

    def __init__(self, data):
        self.b, self.p = data + bytes(7000 - len(data)), 0

    def byte(self):
        v = self.b[self.p]; self.p += 1
        return v - 256 if v > 127 else v

    def short(self):
        v = self.b[self.p] << 8 | self.b[self.p + 1]; self.p += 2
        assert v != 0x8000
        return v - 65536 if v > 32768 else v

    def int(self):
        v = struct.unpack_from(">I", self.b, self.p)[0]; self.p += 4
        return v

    def array(self, one=None, rest=None):
        n = self.byte()
        assert n >= 0
        if n == 0:
            return None
        return [(one or rest)() if i == 0 else rest() for i in range(n)]

    def skip_records(self, n):
        for _ in range(n):
            length = self.int()
            self.p += length
        self.p += 4

    def shape(self, n):          # skipSections(n)
        self.p = 4; self.skip_records(n)

    def level(self, n):          # readSectionOffset(n - 1)
        self.p = 0; self.p = self.int(); self.skip_records(n - 1)


def check_shape(r, n, piece):
    r.shape(n)
    w, h = r.byte(), r.byte()
    r.p += 1
    cells = [r.byte() for _ in range(w * h)]
    nl = r.byte()
    assert nl % 3 == 0 and (not piece or w * h <= 12), n
    for i in range(0, nl, 3):
        a, b, c = r.byte(), r.byte(), r.byte()
        assert cells[a] and cells[b] and (c == -1 or cells[c]), "link to an empty cell"
    return w, h


def check_dat(data):
    assert len(data) <= 7000
    r = Reader(data)
    r.p = 0
    offset = r.int()
    nshapes, r.p = 0, 4
    while r.p < offset:
        length = r.int(); r.p += length; nshapes += 1
    assert r.p == offset
    assert check_shape(r, 0, True) == (1, 1)
    for n in range(nshapes):
        check_shape(r, n, False)
    end_of_last = None
    for lvl in range(1, 86):
        r.level(lvl)
        start = r.p
        length = struct.unpack_from(">I", r.b, start - 4)[0]
        colours, columns, mode = r.byte(), r.byte(), r.byte()
        goal, minchain, chains, seconds, drop = r.short(), r.byte(), r.byte(), r.short(), r.short()
        pairs = r.array(rest=r.byte)
        pieces = r.array(rest=r.byte)
        assert 1 <= colours <= 6 and columns in (-1, 6, 8) and 0 <= mode <= 4, lvl
        assert seconds != 0 and (mode != 3 or seconds > 0) and drop != 0, lvl
        assert (pairs is not None and len(pairs) == 8) == (mode == 1), lvl
        if pairs:
            assert all(0 <= pairs[i] <= 13 and pairs[i + 1] >= 0 for i in range(0, 8, 2))
        if mode == 2:
            assert minchain > 0 and chains > 0, lvl
        assert pieces and len(pieces) % 3 == 0, lvl
        for i in range(0, len(pieces), 3):
            shape, kind, weight = pieces[i:i + 3]
            assert 0 <= shape < nshapes and kind in (0, 1, 2, 3, 5, 7) and weight > 0, lvl
            save = r.p; check_shape(r, shape, True); r.p = save
        # The object loader (GameGraphics) re-reads the record, skipping the header and lists.
        r.level(lvl)
        r.p += 11
        r.p = r.p + r.byte() + 1
        r.p = r.p + r.byte() + 1
        for _ in range(r.byte()):
            sprite = r.array(rest=r.byte)
            x, y = r.short(), r.short()
            move = r.array(one=r.short, rest=r.byte)
            rot = r.array(rest=r.short)
            keyframes = r.array(rest=r.byte)
            special = r.array(rest=r.byte)
            e = r.byte(); r.p += e
            size = r.array(rest=r.byte)
            flip, fixed, toff = r.byte(), r.byte(), r.short()
            assert 0 <= flip <= 3 and fixed in (0, 1) and (e == 0) == (size is None)
            assert (move is None or move[0] > 0) and (rot is None or rot[0] > 0)
            if special and special[0] == 1:
                assert move is not None
            if sprite:
                save = r.p; check_shape(r, sprite[0], False); r.p = save
        assert r.p - start == length, "level %d: read %d of %d bytes" % (lvl, r.p - start, length)
        end_of_last = r.p
    assert end_of_last == len(data), "trailing bytes after level 85"
    return nshapes


SPRITE_KEYS = ("image imagemap map res ofs background layout caption anim ttl charset metrics "
               "convtable fontwidth fontheight baseline frames").split()
SPRITES_USED = ("frame cursor keys icons misc blocks mblocks bomb dyn cloner stars expl bg topbg "
                "bottombg top bottom left right rotate").split()


def check_settings(path):
    """The hand-written settings.ini, parsed like GameCanvas.loadProperties, against the traps."""
    ini, section = {}, None
    for line in open(path, "rb").read().decode("ascii").splitlines():
        line = line.strip()
        if line.startswith("["):
            section = line[1:line.index("]")].strip()
        elif line and not line.startswith(";") and "=" in line:
            key, value = (x.strip() for x in line.split("=", 1))
            ini[section + ":" + key if section else key] = value

    def ints(key, n=None):
        vals = [int(v, 0) for v in ini[key].split(",")]
        assert n is None or len(vals) == n, key
        return vals

    assert not set(ini) & set(SPRITE_KEYS), "global key shadows a sprite key"
    assert ints("psize", 1)[0] > 0 and ints("gridsize", 2)[1] >= 8 and len(ints("basesize")) == 2
    for key in ("iframe", "popup", "menu", "textmargin"):
        ints(key, 4)
    ints("def_scores", 15)
    names = ini["indicators"].split(",")
    assert len(names) >= 16 and not set(names) & set(ini), "indicator named like a global key"
    for name in names:
        ints("indicators:" + name, 4)
    fonts = [s for s in ini["preload"].split(",") if s + ":charset" in ini]
    assert fonts and all(ini.get(f + ":convtable", "") == "" and ints(f + ":fontheight", 1)[0] > 0
                         for f in fonts)
    for s in SPRITES_USED + ini["splashes"].split(","):
        assert any(k.startswith(s + ":") for k in ini), "no section for sprite " + s
        if s + ":image" in ini:
            assert os.path.exists(os.path.join(OUT, ini[s + ":image"].split(",")[0])), s
    assert "frame:caption" in ini and ints("blocks:frames", 1)[0] >= 1 and "stars:anim" in ini
    assert "expl:anim" in ini and ints("expl:ttl", 1)[0] > 0
    assert all(ints(s + ":ttl", 1)[0] > 0 for s in ini["splashes"].split(","))
    assert all(code in ini for code in ini["setLanguage"].split(","))


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"en.lng": make_lng(), "game.dat": make_dat()}
    files.update(images())
    for n in range(1, 6):
        files["%d.mid" % n] = midi()
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    strings = check_lng(files["en.lng"])
    nshapes = check_dat(files["game.dat"])
    check_settings(os.path.join(OUT, "settings.ini"))
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))
    print("en.lng: %d entries, %d bytes; game.dat: %d shapes, 85 levels, %d bytes"
          % (len(strings), len(files["en.lng"]), nshapes, len(files["game.dat"])))


if __name__ == "__main__":
    sys.exit(main())

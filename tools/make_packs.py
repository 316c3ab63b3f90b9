#!/usr/bin/env python3
"""Writes the placeholder resource packs into src/main/resources; rerun to rewrite them.

Pack layout (cGame31.openPack/loadEntry): LE int count, count LE ints = end offset of each entry
from the end of the header, then the entries; loadEntry skips each entry's first byte. Every text
is its own id in ASCII digits, every picture one flat colour or transparent, every sound silent.
Each pack and entry, and who reads it:
/0  #0..#26  sprite sheets, entry = slot in cGame.sheets (cGame12.loadAnimation, SpriteSheet.load)
/0  #5       font: glyphs of cGame10.initCharMap (cGame11.handleAction 0, 1, 10..12)
/0  #6..#10  presenter, cursor, icons, shadow, #10 (cGame11.handleAction 3..7; cGame19, cGame23)
/0  #13..#15 sheets with per-module images (cGame11.handleAction 13..15)
/0  #17, #20 contest track and banner, shop and contest panels (level banks in /11; cGame18..25)
/0  #21..#25 contest racers, slot = pet table column 0 (level 2 bank; cGame19, cGame21, cGame23)
/0  others   read by no caller: blank sheets
/1../5 #0    pet sheet of pet 0..4 (cGame11.refreshSlots -> cGame12.loadAnimationById(slot+1, 0))
/6  #0       logo, frame 0 (state 56, cGame28.drawAnimation)
/7  #0       title picture, frame 0 (cGame11.handleAction 16, cGame28.drawPanel)
/8  #0       level 0 tile images (cGame10.runLoadStep 5, cGame12.loadImages; header [11])
/8  #1       level 0 zones and pets (cGame10.runLoadStep 5/7, cGame11.loadScript; header [14]-1)
/8  #2       level 0 tile map (cGame10.runLoadStep 3/5, cGame12.readTileMap; header [14])
/8  #3       level 0 collision map (cGame10.loadCollisionMap; header [17])
/8  #4       level 0 cut-scene tracks: track 0 (cGame10.runLoadStep 6, cGame1.loadLevelData)
/9  #0..#4   the same for level 1; levels 2 and 3 read only #4
/10 #0       menu texts 0..27 (cGame11.handleAction 18, states 16 and 28, cGame32.loadResources)
/10 #1       help lines 0..8 and soft key 10 (state 27, cGame32.resetState)
/10 #2       in-game texts 0..221 (cGame10.runLoadStep 9)
/11 #0..#3   level headers: bank, sounds, level offset, 25 bytes (cGame12.loadLevelData)
/12 #0       story scripts: in level 0, step 0 adopts pet 0 and step 2 names it (cGame10.runLoadStep
             3, cGame12.loadSpriteTable -> cGame6.runScript)
/13 #0..#4   level sounds, named by the sound triples in /11 (runLoadStep 8, cGame32.loadClip)
/13 #5, #6   menu sound and title music (cGame11.handleAction 20)
/14 #0       multi-tap keys (cGame12.loadLevelData -> cGame.multiTap; cGame30.handleKeyInput)
/14 #1       shop costs [tab][item] (cGame18.enterLevelSelect -> cGame.costs)
/14 #2       bytes (state 56 -> cGame.loadedA)
/14 #3       shorts (state 56 -> cGame.loadedTable)
/14 #4       bytes (state 56 -> Actor.mapData)
/14 #5       pet table [pet][7] (state 56, cGame25 delete save, cGame23.startNewGame -> fighterInfo)
/16 #0       pet behaviour: state table and bytecode (cGame12.loadFrameTable -> Actor.frameRects,
             Actor.dataBlock)
"""

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---------------------------------------------------------------- primitives

def u8(v):
    return struct.pack("<B", v & 0xFF)


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def i32(v):
    return struct.pack("<i", v)


def write_pack(name, entries):
    """entries: payloads as the readers see them after loadEntry's skipped byte."""
    stored = [b"\0" + e for e in entries]
    header = i32(len(stored))
    end = 0
    for e in stored:
        end += len(e)
        header += i32(end)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(header + b"".join(stored))


# ---------------------------------------------------------------- table readers' layouts

def byte_array(values):  # cGame9.readByteArray
    return b"\0" + i32(len(values)) + bytes(v & 0xFF for v in values)


def short_array(values):  # cGame9.readShortArray
    return b"\0" + i32(len(values)) + short_array_body(values)


def byte_matrix(rows):  # cGame9.readByteMatrix
    return b"\0" + i32(len(rows)) + b"".join(i32(len(r)) + bytes(v & 0xFF for v in r) for r in rows)


def short_array_body(values):
    return b"".join(u16(v) for v in values)


def short_matrix(rows):  # cGame10.readShortMatrix
    return b"\0" + i32(len(rows)) + b"".join(i32(len(r)) + short_array_body(r) for r in rows)


def texts(count):  # cGame32.loadResources: int count, count u8 lengths, the strings
    strings = [str(i).encode("ascii") for i in range(count)]
    return i32(count) + bytes(len(s) for s in strings) + b"".join(strings)


# ---------------------------------------------------------------- pictures

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def stored_zlib(raw):
    # Stored (uncompressed) deflate blocks, so the bytes do not depend on the zlib version.
    out = b"\x78\x01"
    for pos in range(0, len(raw), 65535):
        block = raw[pos:pos + 65535]
        final = 1 if pos + 65535 >= len(raw) else 0
        out += bytes([final]) + struct.pack("<HH", len(block), len(block) ^ 0xFFFF) + block
    return out + struct.pack(">I", zlib.adler32(raw))


def png(width, height, index, palette, alpha, corner=None):
    """Indexed 8-bit PNG, every pixel colour `index` (with corner (w, h), only that top-left corner,
    the rest colour 2). PLTE must start at byte 33 (data at 41) and tRNS must follow it:
    SpriteSheet.load patches both at those offsets."""
    plte = b"".join(bytes(c) for c in palette)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    raw = (b"\0" + bytes([index]) * width) * height
    if corner:
        raw = b"".join(b"\0" + bytes([index if x < corner[0] and y < corner[1] else 2 for x in range(width)])
                       for y in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"PLTE", plte)
            + chunk(b"tRNS", bytes(alpha)) + chunk(b"IDAT", stored_zlib(raw)) + chunk(b"IEND", b""))


def rgb(v):
    return ((v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF)


def sheet(w, h, colours, opaque, modules, frames, anims, ox, oy, big=None, moves=None):
    """SpriteSheet.load layout: 6 header bytes; modules (x, y, w, h); frame parts (module, x, y,
    flags); frames (part count, 0, u16 first part) then one (x, y, w, h) box per frame; animation
    frames (frame, time, x, y, flags); animations (frame count, 0, u16 first animation frame);
    u16 PNG length, PNG; palette count, palette size; per palette PLTE data + CRC, tRNS data + CRC.
    Every module is the whole w*h picture; frame f shows part f (or part 0), animation a plays
    frame a once for one tick. Palette p is colours[p] (index 1) over transparent index 0.
    big = (module, width, height, colour): that module is a width*height picture of that colour
    with the w*h one in its corner. moves = {animation: [(x, y), ...]}: that animation plays
    frame a once per offset, moved by it (cGame21.updatePosition moves racers by them)."""
    parts = modules if modules == frames else 1
    out = bytes(6)
    out += u16(modules) + b"".join(bytes([0, 0, *(big[1:3] if big and m == big[0] else (w, h))])
                                   for m in range(modules))
    out += u16(parts) + b"".join(bytes([m, ox & 0xFF, oy & 0xFF, 0]) for m in range(parts))
    out += u16(frames) + b"".join(bytes([1, 0]) + u16(f if parts > 1 else 0) for f in range(frames))
    out += bytes([ox & 0xFF, oy & 0xFF, w, h]) * frames
    steps = [(moves or {}).get(a, [(0, 0)]) for a in range(anims)]
    out += u16(sum(map(len, steps))) + b"".join(bytes([a % frames, 1, x & 0xFF, y & 0xFF, 0])
                                                for a, s in enumerate(steps) for x, y in s)
    out += u16(anims) + b"".join(bytes([len(s), 0]) + u16(sum(map(len, steps[:a])))
                                 for a, s in enumerate(steps))
    alpha = [0, 255] + ([255] if big else [])
    pictures = [[(0, 0, 0), rgb(c)] + ([rgb(big[3])] if big else []) for c in colours]
    image = (png(big[1], big[2], 1, pictures[0], alpha, (w, h)) if big
             else png(w, h, 1 if opaque else 0, pictures[0], alpha))
    out += u16(len(image)) + image
    out += bytes([len(pictures), len(alpha)])
    for p in pictures:
        plte = b"".join(bytes(c) for c in p)
        out += plte + struct.pack(">I", zlib.crc32(b"PLTE" + plte))
        out += bytes(alpha) + struct.pack(">I", zlib.crc32(b"tRNS" + bytes(alpha)))
    return out


# Frames and animations of every non-font sheet: callers draw frames up to 26 (sheet 17) and
# play animations up to 85 (cGame22 on the racers); the pets' behaviour picks more.
FRAMES = 128
ANIMS = 128


# Palettes of every non-font sheet: Sprite.group picks one, and the cursor actor asks for 30.
PALETTES = 32


def blank(w=8, h=8, colour=0x808080, opaque=False):
    return sheet(w, h, [colour] * PALETTES, opaque, 4, FRAMES, ANIMS, -(w // 2), -(h // 2))


def shade(c, p):
    # palettes of one colour, darker to lighter in fours
    return [((((c >> s) & 0xFF) * (p + 2) // 4) << s) for s in (16, 8, 0)]


def pet(colour, moves=None):
    return sheet(10, 10, [sum(shade(colour, p % 4)) for p in range(PALETTES)], True, 4, FRAMES, ANIMS, -5, -5,
                 moves=moves)


# Racers' jumps: 44 onto a hurdle (cGame19 state 200) lands 60 px on, inside it; 45 off it (400).
JUMPS = {44: [(10 * i, -4 * min(i, 6 - i)) for i in range(1, 7)], 45: [(10, -4), (20, -4), (30, 0)]}


# The font: glyph 0 (unmapped codes, and its width is the space), A-Z 1..26, 0-9 27..36 and the 50
# cGame.charCodes 37..86 (cGame10.initCharMap); each glyph is a 4x7 block. handleAction 1 builds
# modules 0..37 in palette 2 and handleAction 10..12 all modules in palettes 0..2 (colorIndex).
# Palette 1 is red: the HUD draws with it on orange and black, and the text boxes (cGame14), which
# set no palette, draw on white with the HUD's.
GLYPHS = 87
FONT = sheet(4, 7, [0x000000, 0xE02020, 0x603010, 0xC00000], True, GLYPHS, GLYPHS, 1, 0, 0)

PET_COLOURS = [0xE06020, 0x2080E0, 0x20A040, 0xC040C0, 0xE0C020]

# ---------------------------------------------------------------- sounds

# A MIDI file of one empty track: silent, and the emulator builds a Player for it even on a host
# without a sound device (its sampled-audio player cannot open a line there).
SILENCE = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"

# ---------------------------------------------------------------- levels

MAP_W, MAP_H = 20, 26  # 220 x 286 px; cGame13.layoutItems puts pets as far as (180, 270)


def record(*args):  # cGame11.loadScript: u8 count, count LE shorts
    return u8(len(args)) + b"".join(u16(a) for a in args)


def level_script():
    out = b""
    # Zones 200+n: x, y, w, h in pixels, then one more value (Actor.slotParams, read by
    # cGame9.isInRegion as hitBoxes): 209 the door ("go out" menu), 210 travel to the other area.
    out += record(209, 0, 22, 22, 22, 22, 0)
    out += record(210, 0, 176, 22, 22, 22, 0)
    # 211: the yard pet 0 wanders in early in the story (Actor opcode 5).
    out += record(211, 0, 22, 44, 110, 88, 0)
    # Pets 0..4: id, 0, x, y, flags (8: in the draw list), padding up to the 8 read shorts.
    for i in range(5):
        out += record(i, 0, 11 * (3 + 2 * i) + 5, 11 * 6 + 5, 8, 0, 0, 0)
    # 6: the object whose menu spends the shop counts (cGame8.executeAction 0, cGame4 entries 6..9).
    out += record(6, 0, 11 * 3 + 5, 11 * 10 + 5, 0, 0, 0, 0)
    return out


def track():
    """cGame1.loadLevelData: s8 track count; per track u16 id, u8 entry count, 2 bytes; per entry
    u8 kind (1: camera, no actor), 1 byte, u16 line count; per line u16 frame, u8 op count, ops.
    Track 0 (TEST CINE, story steps 0x22 and 0x42): frame 0 waits 1 * 16 ticks (op 101,
    cGame3.executeScriptOp), frame 1 shows text 0 (op 110); then every line is read and it ends."""
    lines = u16(0) + u8(1) + u8(101) + u8(1) + u16(1) + u8(1) + u8(110) + u16(0)
    return u8(1) + u16(0) + u8(1) + bytes(2) + u8(1) + u8(0) + u16(2) + lines


def area():
    tile = sheet(11, 11, [0x70C060, 0x70C060, 0x70C060, 0x70C060], True, 1, 1, 1, 0, 0)
    return [
        tile,                                                   # #0 tile images, header [11]
        level_script(),                                         # #1 script, header [14] - 1
        u8(MAP_W) + u8(MAP_H) + bytes(MAP_W * MAP_H),           # #2 layer 0, all tile 0
        b"\xFF" * (MAP_W * MAP_H),                              # #3 collision: 255 reads as 0, free
        track(),                                                # #4 cut-scene tracks
    ]


def level(bank, sounds, header):
    """cGame12.loadLevelData: u8 length + (sheet slot, entry, pack) triples, u8 length + (clip,
    slot, pack) triples, s8 level offset, 25 header bytes."""
    h = [0] * 25
    for k, v in header.items():
        h[k] = v
    b = b"".join(bytes(t) for t in bank)
    s = b"".join(bytes(t) for t in sounds)
    return u8(len(b)) + b + u8(len(s)) + s + u8(0) + bytes(v & 0xFF for v in h)


# [2] pets act (cGame25 state 35, Actor.performTurn), [5] create the cursor actor, [9] cursor
# sprite only, [11..13] tile image entries, [14..16] layer map entries ([14] - 1 is the script),
# [17] collision entry, [18] map visible; -1 is none.
WORLD = {2: 1, 5: 1, 9: 0, 11: 0, 12: -1, 13: -1, 14: 2, 15: -1, 16: -1, 17: 3, 18: 1}
SCREEN = {5: 0, 9: 1, 11: -1, 12: -1, 13: -1, 14: -1, 15: -1, 16: -1, 17: -1, 18: 0}


def main():
    os.makedirs(OUT, exist_ok=True)

    sheets = [blank() for _ in range(27)]
    sheets[5] = FONT
    sheets[6] = blank(10, 12, 0xF0F0F0, True)
    sheets[7] = blank(7, 7, 0xFF2020, True)
    sheets[8] = blank(8, 8, 0x4060FF, True)
    # frame 3: the banner tile that cGame25.drawBanner repeats behind the race and the climb
    sheets[17] = sheet(8, 8, [0x806040] * PALETTES, True, FRAMES, FRAMES, ANIMS, 0, 0, (3, 44, 110, 0xB0D8F0))
    sheets[20] = blank(8, 8, 0x60A0A0, True)
    for i in range(5):
        sheets[21 + i] = pet(PET_COLOURS[i], JUMPS)
    write_pack("0", sheets)

    for i in range(5):
        write_pack(str(i + 1), [pet(PET_COLOURS[i])])

    write_pack("6", [sheet(60, 20, [0xFFD040] * 4, True, 1, 1, 1, -30, -10)])
    write_pack("7", [sheet(64, 32, [0x4080C0] * 4, True, 1, 1, 1, -32, 0)])

    write_pack("8", area())
    write_pack("9", area())

    # Highest ids read: 27 (title footer), 10 (help soft key), 221 (shop, cGame18).
    write_pack("10", [texts(28), texts(11), texts(222)])

    write_pack("11", [
        level([(17, 17, 0)], [(0, 0, 13)], WORLD),                         # 0 world, /8
        level([(17, 17, 0)], [(0, 0, 13)], WORLD),                         # 1 world, /9
        level([(17, 17, 0), (20, 20, 0)] + [(21 + i, 21 + i, 0) for i in range(5)],
              [(c, c, 13) for c in range(1, 5)], SCREEN),                  # 2 contest
        level([(20, 20, 0)], [(0, 0, 13)], SCREEN),                        # 3 shop
    ])

    # Story scripts: s8 count, s16 offsets into the records, then per script a u8 entry count and
    # 17-byte entries (cGame6.runScript). Script 1 (level 0, run at the level start) has entries
    # for story steps 0 and 2: no text (bytes 2..3 -1), no sheet (byte 8 -1), no actor (byte 10
    # -1); flag A (byte 1 bit 0) steps the story on and bit 2 saves that step as the checkpoint
    # with marker byte 16 (-1: none). Step 0's case adopts pet 0 (cGame29.activateSlot), step 2's
    # opens the name box for it (cGame14 box type 8). Scripts 2..36 (the highest id read, cGame4)
    # share one empty list and find nothing.
    step0 = bytes([0, 5, 0xFF, 0xFF, 0, 0, 0, 0, 0xFF, 0, 0xFF, 0, 0, 0, 0, 0, 0xFF])
    story = step0 + bytes([2]) + step0[1:]
    write_pack("12", [u8(36) + u16(0) + u16(1 + len(story)) * 35 + u8(2) + story + u8(0)])

    write_pack("13", [SILENCE] * 7)

    keypad = [b"ABC", b"DEF", b"GHI", b"JKL", b"MNO", b"PQRS", b"TUV", b"WXYZ", b" "]
    write_pack("14", [
        byte_matrix([list(k) + [-1] * (4 - len(k)) for k in keypad]),  # 9 keys x 4, -1 none
        short_matrix([[10, 20], [30, 40]]),                            # costs [tab][item]
        byte_array([0] * 6),
        short_array([0] * 6),
        byte_array([]),
        # pet table: sheet slot (racer 21+i), 0, climb, stat, speed, stat, speed. The player's pet climbs
        # and runs at value / 3 + 1, the opponent at the value (cGame19.initFighters, cGame22.drawTrack):
        # at 1 both sides are alike, and the player's keys decide the contest.
        short_matrix([[21 + i, 0, 1, 3, 3, 1, 3, 0] for i in range(5)]),  # [2..7] saved per pet (cGame17)
    ])

    # Behaviour: s16 state count, per state (offset, enter, tick, exit lengths), then bytecode
    # (Actor.runBytecode). Every state wanders: enter sets speed 256 (opcode 7), walking animation
    # 0 plus facing (opcode 4 with operand 1) and picks a tile to walk to (opcode 5); tick turns
    # along the path (opcode 6) and, once arrived (condition 3 in the 12-byte masks of opcode 0),
    # picks the next tile. The states the care actions put a pet in, 98 (cGame4 entry 0) and 93
    # (carried, cGame28.setState 19), first raise stat 0 by 10 * 100 (opcode 21).
    enter = u8(7) + u16(256) + u8(4) + u16(0) + u16(1) + u8(5)
    tick = u8(6) + u8(0) + i32(1 << 3) + i32(0) + i32(0) + u16(1) + u8(5)
    care = u8(21) + u16(0) + u16(10) + enter
    states = 128
    table = u16(states) + b"".join(u16(len(enter + tick)) + u16(len(care)) + u16(len(tick)) + u16(0) if s in (93, 98)
                                   else u16(0) + u16(len(enter)) + u16(len(tick)) + u16(0) for s in range(states))
    write_pack("16", [table + enter + tick + care + tick])


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Makes MM's data files in src/main/resources, in the formats GameWorld and SpriteFrames read.

Run from anywhere: python3 tools/make_data.py
Everything here is a plain placeholder: flat-coloured boxes for the art, a tiny pixel font,
short English texts, and levels drawn as text below (one character a terrain tile).
"""
import lzma
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- encodings

def u8(v):
    return struct.pack('>B', v & 0xff)


def s8(v):
    return struct.pack('>b', v)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def s16(v):
    return struct.pack('>h', v)


def utf(text):
    data = text.encode('utf-8')
    return u16(len(data)) + data


def table(entries):
    """u16 n, n cumulative u32 end offsets, the entries (GameWorld.openSection)."""
    out, end = u16(len(entries)), 0
    for entry in entries:
        end += len(entry)
        out += struct.pack('>I', end)
    return out + b''.join(entries)


def lz(data):
    """An LZMA 'alone' stream with its size written (GameWorld.decompress reads the low 4 bytes)."""
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE, filters=[
        {'id': lzma.FILTER_LZMA1, 'lc': 3, 'lp': 0, 'pb': 2, 'dict_size': 1 << 16}])
    return packed[:5] + struct.pack('<Q', len(data)) + packed[13:]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- pictures

FONT = {  # 3x5 pixel glyphs
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001010010010',
    '8': '111101111101111', '9': '111101111001111', 'M': '101111111101101', 'C': '111100100100111',
    '(': '010100100100010', ')': '010001001001010', ' ': '000000000000000',
}


class Picture:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def box(self, x, y, w, h, fill, edge=None):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                border = edge and (xx in (x, x + w - 1) or yy in (y, y + h - 1))
                self.px[yy][xx] = edge if border else fill

    def text(self, x, y, text, colour, scale=1):
        for ch in text:
            glyph = FONT[ch]
            for i, bit in enumerate(glyph):
                if bit == '1':
                    self.box(x + i % 3 * scale, y + i // 3 * scale, scale, scale, colour)
            x += 4 * scale

    def png(self):
        raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in self.px)

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(value, alpha=255):
    return (value >> 16 & 255, value >> 8 & 255, value & 255, alpha)


def darker(colour):
    return tuple(c // 2 for c in colour[:3]) + (255,)


# ---------------------------------------------------------------- sprites (anim.lz)

IMAGES = {0: 'tiles.png', 1: 'sprites.png', 16: 'digits.png', 21: 'menu.png'}
IMAGE_COUNT = 22                      # GameScreen.images; the unused ones name blank.png
SHEET_W = 256


class Sheet:
    """Packs the sprites' boxes into sprites.png."""
    def __init__(self):
        self.boxes, self.x, self.y, self.row_h = [], 0, 0, 0

    def add(self, w, h, colour):
        if self.x + w > SHEET_W:
            self.x, self.y, self.row_h = 0, self.y + self.row_h, 0
        self.boxes.append((self.x, self.y, w, h, colour))
        self.x += w
        self.row_h = max(self.row_h, h)
        return len(self.boxes) - 1

    def picture(self):
        pic = Picture(SHEET_W, self.y + self.row_h)
        for x, y, w, h, colour in self.boxes:
            pic.box(x, y, w, h, colour, darker(colour))
        return pic


SHEET = Sheet()


class Kind:
    """One sprite definition: boxes from the sheet (or another image), frames of parts, animations.

    Each animation is (frames [(frame, ticks)], (speedX, speedY, jumpSpeed, gravity)); all four values
    are always applied, so a move without speeds stands still. An odd animation is the even one
    facing down: the same, with speedY turned round.
    """
    def __init__(self, count, hitbox=(-1, 1, 1, -1), image=1):
        self.image, self.hitbox = image, hitbox
        self.rects, self.frames = [], []
        self.anims = [None] * count

    def rect(self, x, y, w, h):
        self.rects.append((x, y, w, h))
        return len(self.rects) - 1

    def frame(self, *parts):
        """parts: (sheet box or ('rect', index), dx, dy); sprites stand on their anchor, centred."""
        out = []
        for part in parts:
            box, dx, dy = part
            if isinstance(box, tuple):
                index = box[1]
            else:
                x, y, w, h, _ = SHEET.boxes[box]
                index = self.rect(x, y, w, h)
            out.append((index, 0, dx, dy))
        self.frames.append(out)
        return len(self.frames) - 1

    def anim(self, index, seq, motion=(0, 0, 0, 0), odd=True):
        self.anims[index] = (seq, motion)
        if odd and index + 1 < len(self.anims):
            sx, sy, js, g = motion
            self.anims[index + 1] = (seq, (sx, -sy, js, g))

    def encode(self):
        out = b'\0\0' + u16(self.image) + b''.join(s8(v) for v in self.hitbox)
        out += u16(len(self.rects)) + b''.join(bytes(r) for r in self.rects)
        out += u16(len(self.frames))
        for parts in self.frames:
            out += b'\0\0' + u8(len(parts)) + b''.join(u8(r) + u8(f) + s8(dx) + s8(dy) for r, f, dx, dy in parts)
        out += u16(len(self.anims))
        for seq, motion in (a or ([(0, 4)], (0, 0, 0, 0)) for a in self.anims):
            out += u8(2 + 2 * len(seq) + 2 * len(motion)) + u8(len(seq))
            out += b''.join(u8(f) + u8(t) for f, t in seq) + u8(15) + b''.join(s16(v) for v in motion)
        return out


def body(kind, w, h, colour):
    """The kind's frame 0: a box standing on the anchor."""
    return kind.frame((SHEET.add(w, h, colour), -(w // 2), -h))


WALK = 512          # 2 pixels a frame across, 1 down: one tile (12 x 6 pixels) in 6 frames
KINDS = 46


def make_kinds():
    kinds = [None] * KINDS

    # 0: the first hero. Animation numbers as Sprite.updateHero/enterHeroState set them.
    hero = kinds[0] = Kind(58, hitbox=(-4, 4, 7, 0))
    figure, sword = SHEET.add(12, 20, rgb(0x3060e0)), SHEET.add(12, 3, rgb(0xf0f0a0))
    stand = hero.frame((figure, -6, -20))
    strike = hero.frame((figure, -6, -20), (sword, -18, -12))
    hero.anim(0, [(stand, 4)])
    hero.anim(4, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
    hero.anim(10, [(strike, 6)])
    hero.anim(12, [(stand, 6)])
    hero.anim(18, [(stand, 2)])
    hero.anim(20, [(stand, 4)], (-WALK * 3 // 4, -WALK * 3 // 8, -1536, 256))
    hero.anim(22, [(stand, 2)])
    hero.anim(30, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
    hero.anim(36, [(stand, 4)], (0, 0, 0, 256))
    hero.anim(42, [(strike, 6)])
    hero.anim(44, [(strike, 2)])
    hero.anim(46, [(strike, 12)])

    # 2: the third hero (the archer).
    archer = kinds[2] = Kind(26, hitbox=(-2, 2, 4, 0))
    stand = body(archer, 12, 18, rgb(0x20a040))
    archer.anim(2, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
    archer.anim(10, [(stand, 4)], (-WALK * 3 // 4, -WALK * 3 // 8, -1536, 256))
    archer.anim(12, [(stand, 4)], (-WALK * 3 // 4, -WALK * 3 // 8, -1536, 256))
    archer.anim(14, [(stand, 4)], (0, 0, 0, 256))
    archer.anim(18, [(stand, 8)])

    # 1: the second hero (the strong one); modes 0, 2, 4, 6 add to 0 idle, 8 walk, 16 hurt, 24 attack.
    strong = kinds[1] = Kind(32, hitbox=(-2, 2, 5, 0))
    stand = body(strong, 14, 22, rgb(0xc08020))
    for mode in (0, 2, 4, 6):
        strong.anim(8 + mode, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
        strong.anim(24 + mode, [(stand, 6)])

    # 3: the grunt: 2 walk, 4 hurt (pushed back), 6 charge, 10 wind-up, 14/15 bite.
    grunt = kinds[3] = Kind(16, hitbox=(-5, 5, 7, -3))
    stand = body(grunt, 12, 16, rgb(0xd03030))
    grunt.anim(2, [(stand, 4)], (-WALK // 2, -WALK // 4, 0, 0))
    grunt.anim(4, [(stand, 8)], (-WALK // 2, -WALK // 4, 0, 0))
    grunt.anim(6, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
    grunt.anim(10, [(stand, 8)])

    # 11: the block: 0 resting, 6 lifted, 12 falling into place (12 + params[0]).
    block = kinds[11] = Kind(14)
    stand = body(block, 20, 12, rgb(0x909090))
    block.anim(12, [(stand, 4)], (0, 0, 256, 128))

    # 15: the chest: 0 opening, 2 shut, 4 open.
    chest = kinds[15] = Kind(6)
    shut = body(chest, 16, 10, rgb(0xa06020))
    opened = body(chest, 16, 6, rgb(0x603010))
    chest.anim(0, [(shut, 4), (opened, 4)])
    chest.anim(4, [(opened, 4)])

    # 16: the door: (params[6] << 1) shut, 14 + (params[6] << 1) opening, 28/30 open.
    door = kinds[16] = Kind(32)
    shut = body(door, 20, 28, rgb(0x704018))
    low = body(door, 20, 4, rgb(0x402010))
    door.anims = [([(shut, 4)], (0, 0, 0, 0))] * 14 + [([(low, 4)], (0, 0, 0, 0))] * 18

    # 30: items (0 rope, 1 flippers, 2 bombs, 3 blast, 4 wave, 5 potion, 6 key, 8 heart), also as icons.
    items = kinds[30] = Kind(10)
    for index, colour in enumerate((0xc0a060, 0x40c0c0, 0x202020, 0xff8000, 0x8080ff,
                                    0xe02080, 0xffd700, 0xffffff, 0xff2020, 0xffffff)):
        items.anim(index, [(body(items, 10, 10, rgb(colour)), 4)], odd=False)

    # 21: a placed bomb; 29: a blast; 14: the puff left by a beaten enemy; 32: an arrow.
    kinds[21] = Kind(2, hitbox=(-3, 3, 3, -3))
    kinds[21].anim(0, [(body(kinds[21], 8, 8, rgb(0x202020)), 4)])
    kinds[29] = Kind(6, hitbox=(-4, 4, 4, -4))
    kinds[29].anim(0, [(body(kinds[29], 24, 16, rgb(0xff8000)), 12)])
    kinds[14] = Kind(2)
    kinds[14].anim(0, [(body(kinds[14], 14, 10, rgb(0xe0e0e0)), 8)])
    kinds[32] = Kind(8, hitbox=(-1, 1, 2, -1))
    kinds[32].anim(0, [(body(kinds[32], 8, 3, rgb(0xffffc0)), 4)], (-WALK * 3, -WALK * 3 // 2, 0, 0))

    # 37: the guard and 12: the elder, who speak in scenes; 27: a sign.
    for index, colour in ((37, 0xa0a0a0), (12, 0x8040a0)):
        kinds[index] = Kind(8)
        stand = body(kinds[index], 12, 20, rgb(colour))
        kinds[index].anim(2, [(stand, 4)], (-WALK, -WALK // 2, 0, 0))
    kinds[27] = Kind(8)
    kinds[27].frame((SHEET.add(4, 16, rgb(0x806040)), -2, -16), (SHEET.add(14, 8, rgb(0xc0a070)), -7, -20))

    # 13: a level exit, a dark stair in the floor.
    kinds[13] = Kind(4)
    kinds[13].frame((SHEET.add(16, 6, rgb(0x202060)), -8, -3))

    # 23: a trigger, a plate on the floor.
    kinds[23] = Kind(6)
    kinds[23].anim(4, [(kinds[23].frame((SHEET.add(14, 4, rgb(0xe0c000)), -7, -2)), 4)])

    # 22: shadows under the heroes.
    kinds[22] = Kind(2)
    kinds[22].anim(0, [(kinds[22].frame((SHEET.add(12, 4, rgb(0x183018)), -6, -2)), 4)])

    # 19: the HUD: 0/9 the bar, 1-5 faces (1 hero, 4 second hero, 3 archer), 6/7 full and half heart.
    hud = kinds[19] = Kind(10)
    for index, colour in ((0, 0x101848), (9, 0x182810)):
        hud.anim(index, [(hud.frame((SHEET.add(176, 26, rgb(colour)), -88, -26)), 4)], odd=False)
    for index, colour in ((1, 0x3060e0), (2, 0x8040a0), (3, 0x20a040), (4, 0xc08020), (5, 0xa0a0a0)):
        hud.anim(index, [(hud.frame((SHEET.add(16, 16, rgb(colour)), 0, 0)), 4)], odd=False)
    hud.anim(6, [(hud.frame((SHEET.add(7, 7, rgb(0xe02020)), 0, 0)), 4)], odd=False)
    hud.anim(7, [(hud.frame((SHEET.add(4, 7, rgb(0xe02020)), 0, 0)), 4)], odd=False)

    # 43: the loading picture (the menu picture, image 21).
    loading = kinds[43] = Kind(2, image=21)
    loading.anim(0, [(loading.frame((('rect', loading.rect(0, 0, 120, 80)), -60, -40)), 4)])

    # every other kind: a small grey box, animations enough for its code.
    for index in range(KINDS):
        if kinds[index] is None:
            kinds[index] = Kind(64)
            body(kinds[index], 10, 10, rgb(0x808080))
    return kinds


# ---------------------------------------------------------------- maps (map.lz)

def jmod(a, b):
    """Java's %, which keeps the sign of a."""
    return a - b * int(a / b)


def cell_at(x, y):
    """GameWorld.toTile: the cell under a pixel."""
    if abs(x - ((x & 0xfff8) + 4)) + (abs(y - ((y & 0xfffc) + 2)) << 1) <= 4:
        return x >> 3 << 1, y >> 2 << 1
    x, y = x - 4, y - 2
    if x < 0 or y < 0:
        return None
    return 1 + (x >> 3 << 1), 1 + (y >> 2 << 1)


def cell_origin(x, y):
    """GameWorld.cellOrigin: the centre cell of a cell's tile."""
    m = lambda a: jmod(a, 3)
    if m(x) == 2 and m(x) == m(y):
        return x, y
    if m(x) == 0:
        r = (x + 2, y) if m(x + 2) == m(y) else ((x - 1, y + 1) if m(x - 1) == m(y + 1) else (x - 1, y - 1))
    elif m(x) == 1:
        r = (x - 2, y) if m(x - 2) == m(y) else ((x + 1, y + 1) if m(x + 1) == m(y + 1) else (x + 1, y - 1))
    else:
        r = (x, y) if m(x) == m(y) else ((x, y - 2) if m(x) == m(y - 2) else (x, y + 2))
    return r if m(r[0]) == 2 and m(r[0]) == m(r[1]) else None


def tile_index(cell, cols):
    """GameWorld.toTileIndex, None off the map."""
    origin = cell and cell_origin(*cell)
    if origin is None:
        return None
    row, col = origin
    return (row // 6 + col // 6 * cols) * 2 + (1 if col % 6 == 5 else 0)


TERRAIN = {'.': 9, '#': 24, '/': 1, 'o': 23, '~': 21, ' ': 0}
COLOURS = [(range(1, 9), 0xa08050), (range(9, 21), 0x508030), ((21,), 0x2050c0), ((22,), 0x508030),
           ((23,), 0x101010), ((0,), 0x202020)]


def colour_of(code):
    for codes, colour in COLOURS:
        if code in codes:
            return rgb(colour)
    return rgb(0x606070)


class Level:
    """A level drawn as text along the game's two walking axes: the right arrow steps to the next line
    (down and right on screen), the up arrow to the next character (up and right). Letters stand on
    ground and place the entities given for them."""
    def __init__(self, rows, entities, strings):
        self.entities, self.strings = entities, strings
        width = len(rows[0])
        top = 6 * (width | 1)           # tile (u, v) stands at pixel (12 (u + v) + 12, 6 (u - v) + top)
        self.places, tiles = {}, {}
        for u, text in enumerate(rows):
            for v, ch in enumerate(text):
                x, y = 12 * (u + v) + 12, 6 * (u - v) + top
                line = y // 6 - 1
                tiles[(line // 2, (x - 12 - 12 * (line % 2)) // 24, line % 2)] = TERRAIN.get(ch, 9)
                if ch not in TERRAIN:
                    self.places[ch] = (x, y)
        self.cols = max(a for _, a, _ in tiles) + 2
        self.rows = max(b for b, _, _ in tiles) + 2
        self.terrain = [24] * (self.cols * self.rows * 2)
        for (b, a, parity), code in tiles.items():
            self.terrain[(a + b * self.cols) * 2 + parity] = code

    def cell(self, ch):
        """The cell an exit names for a place: (row, col) halved, as Sprite.exitLevel doubles them."""
        x, y = self.places[ch]
        row, col = cell_at(x, y)
        assert row % 2 == 0 and col % 2 == 0, 'an exit can only name a place whose cell is even'
        return row // 2, col // 2

    def picture(self):
        w = max((self.cols * 24 + 12 + 15) // 16 * 16, 176)
        h = max((self.rows * 12 + 6 + 7) // 8 * 8, 184)
        pic = Picture(w, h)
        index = [[tile_index(cell_at(x, y), self.cols) for x in range(w + 1)] for y in range(h + 1)]
        for y in range(h):
            for x in range(w):
                i = index[y][x]
                colour = colour_of(self.terrain[i] if i is not None and i < len(self.terrain) else 30)
                edge = index[y][x + 1] != i or index[y + 1][x] != i
                pic.px[y][x] = darker(colour) if edge else colour
        return pic


def make_maps(levels):
    """One tileset (tiles.png, 16 to a row) for all levels; map.lz entry L is level L."""
    tiles, entries = {}, []
    for level in levels:
        pic = level.picture()
        cells = []
        for r in range(pic.h // 8):
            for c in range(pic.w // 16):
                key = tuple(tuple(pic.px[r * 8 + y][c * 16:c * 16 + 16]) for y in range(8))
                cells.append(tiles.setdefault(key, len(tiles)))
        assert len(tiles) <= 256, 'tileset too large'
        data = u8(0) + u16(0) + u16(pic.w // 16) + u16(pic.h // 8) + bytes(4)
        data += b''.join(u16(t) for t in cells) + bytes(4) + u16(level.cols) + u16(level.rows)
        data += bytes((code - 1) & 0xff for code in level.terrain)
        entries.append(lz(data))
    sheet = Picture(256, (len(tiles) + 15) // 16 * 8)
    for key, number in tiles.items():
        for y in range(8):
            sheet.px[number // 16 * 8 + y][number % 16 * 16:number % 16 * 16 + 16] = list(key[y])
    return table(entries), sheet


# ---------------------------------------------------------------- entities (scn.bin)

def entity(kind, place, params=(), anim=0, attributes=8, box=60):
    """u16 length, kind, anim, attributes (1 faces left, 2 removed, 4 always active, 8 present),
    k, x, y, the box that wakes it (left, top, right, bottom), k params."""
    x, y = place
    data = u8(kind) + u8(anim) + u8(attributes) + u8(len(params)) + u16(x) + u16(y)
    data += u16(max(x - box, 0)) + u16(max(y - box, 0)) + u16(x + box) + u16(y + box)
    data += b''.join(s8(p) for p in params)
    return u16(len(data)) + data


HERO = 4 | 8        # heroes are always active


# ---------------------------------------------------------------- texts (str.bin)

LABELS = {
    0: 'Three friends set out|to find the lost stones|of MM. The land is full|of traps and of those|who guard them. Stay|together, and you will|find your way home.',
    1: 'MM||An action adventure|for Nokia phones.||VERZE - 0||Made by the developers|of MM.||Thank you for playing!',
    2: 'Controls|Arrows: walk|Fire: attack, grab, open|1: jump   0: switch hero|2 / 9: choose an item|'
       '#: use the item|Right soft key: pause|'
       'Hints|Hold fire to charge,|then strike to spin.|Chests hold items.|Keys open locked doors.|'
       'Blocks can be carried|and put down again.|'
       'Mind the pits:|a fall costs health.|Checkpoints save|the game.|Signs give hints.',
    3: 'Long ago, the MM stones|kept the valley safe.|One night they were|taken. Now it is up|to you.',
    4: 'You found a key.',
    5: 'You found a potion.',
    6: 'Loading...',
    7: 'It is locked.',
    8: 'You need a key.',
    9: 'The key opens the door.',
    10: 'Hero', 11: 'Elder', 12: 'Strongman', 13: 'Archer', 14: 'Voice', 15: 'Guard', 16: 'Stranger',
    17: 'Main menu', 18: 'New game', 19: 'Continue', 20: 'Game over', 21: 'About', 22: 'Exit', 23: 'Sound',
    24: 'Help', 27: 'Resume', 28: ' on', 29: ' off', 30: 'Sound on?', 31: 'Continue?', 32: 'Your health grows.',
    33: 'Really exit?', 34: 'Overwrite your save?', 35: 'Show the help?', 36: 'Yes', 37: 'No', 41: 'skip',
}


def make_strings(levels):
    names = [IMAGES.get(i, 'blank.png') for i in range(IMAGE_COUNT)]
    head = u8(len(names)) + b''.join(utf(n) for n in names)
    head += u8(max(LABELS) + 1) + b''.join(utf(LABELS.get(i, '')) for i in range(max(LABELS) + 1))
    entries = [head, b'']
    for level in levels:
        entries.append(u8(len(level.strings)) + b''.join(utf(s) for s in level.strings))
    return table(entries)


# ---------------------------------------------------------------- pictures of the screens

def make_pictures():
    digits = Picture(30, 16)
    for d in range(10):
        digits.text(d % 5 * 6 + 1, d // 5 * 8 + 1, str(d), rgb(0xffffff))
    menu = Picture(120, 80, rgb(0x101848))
    menu.box(0, 0, 120, 80, rgb(0x101848), rgb(0x7fabfd))
    menu.text(24, 20, 'MM', rgb(0xffd700), scale=8)
    logo = Picture(96, 48, rgb(0x000000))
    logo.text(16, 8, 'MM', rgb(0x7fabfd), scale=6)
    copyright_line = Picture(64, 8)
    copyright_line.text(0, 1, '(C) 2004', rgb(0x7fabfd))
    return {'digits.png': digits, 'menu.png': menu, 'logo.png': logo, '2004.png': copyright_line,
            'blank.png': Picture(1, 1)}


# ---------------------------------------------------------------- the game

# Level 0: the start room (heroes, chests, block, pit, a checkpoint, a sign, a scene), a ledge down to a pocket
# and to the grunt's yard, and a locked door to the east half and its exit.
LEVEL_0 = Level([
    '################',
    '#.A.TS.g#......#',
    '#......Q#......#',
    '#B.H...o#......#',
    '#.......#......#',
    '#P...X..D...E..#',
    '#.......#......#',
    '#K..I...#......#',
    '#...C...#......#',
    '#///////#......#',
    '#..#....#......#',
    '#..#....#......#',
    '#..#.G..#......#',
    '#..#....#......#',
    '################',
], {
    'H': lambda p: entity(0, p, attributes=HERO),
    'A': lambda p: entity(2, p, attributes=HERO),
    'S': lambda p: entity(1, p, attributes=HERO),
    'T': lambda p: entity(23, p, [-2, -1, 1, -1, 1]),
    'B': lambda p: entity(15, p, [2]),
    'P': lambda p: entity(15, p, [5]),
    'K': lambda p: entity(15, p, [6]),
    'X': lambda p: entity(11, p),
    'D': lambda p: entity(16, p, [2, 0, 0, 0, -1, 0], attributes=8 | 1),
    'G': lambda p: entity(3, p, [0, 2, 0x43, 0x83 - 256]),
    'C': lambda p: entity(23, p, [-1, -1, 1, -1, 1]),
    'I': lambda p: entity(27, p, [1, -4, 4, -4, 4, 0], anim=4),
    'Q': lambda p: entity(23, p, [0, -1, 1, -1, 1]),
    'E': lambda p: entity(13, p, [2] + list(LEVEL_1.cell('h'))),
}, ['You found bombs.', 'The door to the east is locked. Look for its key.',
    'Halt! The valley is closed to strangers.|We are no strangers: we came for the stones.|'
    'Then go on, and good luck.', 'The guard steps aside.', 'The guard lets the|friends pass.'])

# Level 1: the way home (h, where the exit puts the hero) and the last scene.
LEVEL_1 = Level([
    '##########',
    '#H.......#',
    '#.h......#',
    '#........#',
    '#.....F..#',
    '#..e.....#',
    '##########',
], {
    'H': lambda p: entity(0, p, attributes=HERO),
    'F': lambda p: entity(23, p, [1, -1, 1, -1, 1]),
}, ['', 'You made it home. The stones are safe with us.|Thank you, Elder.',
    'The friends brought|the stones of MM|back to the valley.||Peace came back|with them.'])

LEVELS = [LEVEL_0, LEVEL_1]


def scene(level, actors, steps, message=-1, exit_target=-1, next_scene=-1, music=True, icon=0, fade=False,
          scroll=False):
    """t.bin: level, nextScene, exitTarget, pendingMessage, flags, the actors, the steps."""
    flags = (1 if music else 0) | icon << 1 | (8 if fade else 0) | (16 if scroll else 0)
    return (s8(LEVELS.index(level)) + s8(next_scene) + s8(exit_target) + s8(message) + u8(flags)
            + u8(len(actors)) + b''.join(actors) + u16(len(steps)) + b''.join(steps))


def cast(level, ch, focus=False):
    """An entity of the level in the scene."""
    return s8(list(level.entities).index(ch)) + s8(1 if focus else 0)


def extra(level, ch, kind, anim=0, direction=9):
    """An actor only the scene has, standing at a place of the level."""
    x, y = level.places[ch]
    return s8(-1) + s8(0) + u8(kind) + u16(anim) + u16(x) + u16(y) + s8(direction) + s8(0)


def step(frames, entries=(), speaker=0, dialog=-1, hint=-1):
    """Frames, the dialog's speaker (-2: the spinner), dialog and hint strings, then (actor, anim,
    direction) for each actor that changes."""
    return (s8(frames) + s8(speaker) + s8(dialog) + s8(hint) + u8(len(entries))
            + b''.join(s8(a) + s8(0) + u16(anim) + s8(d) for a, anim, d in entries))


HERO_0, ARCHER, GUARD = 0, 1, 2
SCENES = [
    scene(LEVEL_0, [cast(LEVEL_0, 'H', focus=True), cast(LEVEL_0, 'A'), extra(LEVEL_0, 'g', 37, direction=6)], [
        step(8, [(HERO_0, 0, 0), (GUARD, 2, 6)]),
        step(1, [(GUARD, 0, 6)], speaker=37, dialog=2),
        step(6, [(ARCHER, 2, 12)], hint=3),
        step(20, [(ARCHER, 0, 0)], speaker=-2),
    ], message=4, fade=True, icon=1),
    scene(LEVEL_1, [cast(LEVEL_1, 'H', focus=True), extra(LEVEL_1, 'e', 12, direction=12)], [
        step(10, [(HERO_0, 0, 0), (1, 0, 12)]),
        step(1, speaker=12, dialog=1),
    ], message=2, exit_target=-2, scroll=True),
]


def main():
    kinds = make_kinds()
    defs = u16(len(kinds)) + b''.join(k.encode() for k in kinds)
    write('anim.lz', table([lz(defs)]))
    maps, tileset = make_maps(LEVELS)
    write('map.lz', maps)
    write('tiles.png', tileset.png())
    write('sprites.png', SHEET.picture().png())
    for name, pic in make_pictures().items():
        write(name, pic.png())
    write('str.bin', make_strings(LEVELS))
    # Flags are kept 80 a level, and an actor made at run time (ids 100 on) reads its flag past its own
    # level's: one spare level keeps the last level's reads inside the save.
    write('add.bin', table([u8(len(LEVELS) + 1) + bytes(len(LEVELS) + 1)]))
    scn = []
    for level in LEVELS:
        placed = [make(level.places[ch]) for ch, make in level.entities.items()]
        scn.append(u16(len(placed)) + b''.join(placed))
    write('scn.bin', table(scn))
    write('t.bin', table(SCENES))
    write('sound.bin', table([bytes((2, 74, 58, 64 + i)) for i in range(12)]))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Builds every classpath resource of the game into src/main/resources/.

Run from anywhere: python3 data/gen.py  (Python 3, standard library only).
Game content (tables, maps, scripts, texts) is in content.py; placeholder art and the
byte formats are here. Formats: the design note resources.md and /tmp/coord/formats-*.md
as agreed with the classes that read them (Animation, Sprite, Evaluator, Renderer).
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # no __pycache__ in data/
import content as C  # noqa: E402

OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- bytes
class W(object):
    """Big-endian writer with java.io.DataOutputStream semantics."""

    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v & 0xFF)

    def s16(self, v):
        self.b += struct.pack('>H', v & 0xFFFF)

    def s32(self, v):
        self.b += struct.pack('>I', v & 0xFFFFFFFF)

    def utf(self, text):
        d = bytearray()
        for ch in text:  # modified UTF-8 (BMP only)
            c = ord(ch)
            if 0 < c < 0x80:
                d.append(c)
            elif c < 0x800:
                d += bytes((0xC0 | c >> 6, 0x80 | c & 63))
            else:
                d += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63))
        self.s16(len(d))
        self.b += d

    def put(self, kind, v):
        {'b': self.u8, 'h': self.s16, 'i': self.s32, 'U': self.utf}[kind](v)


def container(entries):
    """u16 N, N x (u32 end offset, s16 alias -1), then the entries back to back."""
    w = W()
    w.s16(len(entries))
    end = 0
    for e in entries:
        end += len(e)
        w.s32(end)
        w.s16(-1)
    for e in entries:
        w.b += e
    return bytes(w.b)


def table(layout, records):
    """The common table header (u8 0 skipped bytes, u16 count) and records in field order."""
    w = W()
    w.u8(0)
    w.s16(len(records))
    for r in records:
        if len(r) != len(layout):
            raise ValueError('record %r does not fit layout %s' % (r, layout))
        for kind, v in zip(layout, r):
            w.put(kind, v)
    return bytes(w.b)


# ---------------------------------------------------------------- images
def png(w, h, px):
    """An RGBA PNG from a flat list of 0xAARRGGBB pixels."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for p in px[y * w:(y + 1) * w]:
            raw += bytes((p >> 16 & 255, p >> 8 & 255, p & 255, p >> 24 & 255))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def dat(png_bytes):
    """The .dat wrapping read by GameCanvas.loadImage: s32 length, then the PNG minus its signature."""
    return struct.pack('>i', len(png_bytes) - 8) + png_bytes[8:]


# 5x7 pixel font for placeholder labels: per character 7 rows of 5 bits, 2 hex digits a row.
_F = (
        '0E11131519110E 040C040404040E 0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E '
        '0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C 0E1111111F1111 1E11111E11111E '
        '0E11101010110E 1C12111111121C 1F10101E10101F 1F10101E101010 0E1110171111 0F 1111111F111111 '
        '0E04040404040E 0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111 '
        '0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 '
        '1111111111110E 1111111111 0A04 1111111515150A 11110A040A1111 1111110A040404 1F01020408101F '
        '01010204081010 0004041F040400 0000001F000000 19190204081313 00000000000C0C 000C0C000C0C00 '
        '04040404040004 0E110102040004 02040810080402 08040201020408').replace(' ', '')
FONT5x7 = dict((c, [int(_F[i * 14 + r:i * 14 + r + 2], 16) for r in range(0, 14, 2)])
               for i, c in enumerate('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/+-%.:!?<>'))


class Canvas(object):
    def __init__(self, w, h, color=0):
        self.w, self.h = w, h
        self.px = [color] * (w * h)

    def fill(self, x, y, w, h, c):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = c

    def rect(self, x, y, w, h, c):
        self.fill(x, y, w, 1, c)
        self.fill(x, y + h - 1, w, 1, c)
        self.fill(x, y, 1, h, c)
        self.fill(x + w - 1, y, 1, h, c)

    def ellipse(self, x, y, w, h, c):
        cx, cy, rx, ry = x + (w - 1) / 2.0, y + (h - 1) / 2.0, w / 2.0, h / 2.0
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if ((xx - cx) / rx) ** 2 + ((yy - cy) / ry) ** 2 <= 1.0:
                    self.fill(xx, yy, 1, 1, c)

    def text(self, x, y, s, c, scale=1):
        for i, ch in enumerate(s.upper()):
            rows = FONT5x7.get(ch)
            if rows is None:
                continue
            for r, bits in enumerate(rows):
                for b in range(5):
                    if bits >> (4 - b) & 1:
                        self.fill(x + (i * 6 + b) * scale, y + r * scale, scale, scale, c)

    def ctext(self, x, y, w, h, s, c, scale=1):
        """Text centred in a box; the scale shrinks until it fits."""
        while scale > 1 and (len(s) * 6 - 1) * scale > w:
            scale -= 1
        self.text(x + (w - (len(s) * 6 - 1) * scale) // 2, y + (h - 7 * scale) // 2, s, c, scale)

    def png(self):
        return png(self.w, self.h, self.px)


def shade(c, f):
    """Scales the RGB of an opaque colour."""
    return 0xFF000000 | (min(255, int((c >> 16 & 255) * f)) << 16) | (min(255, int((c >> 8 & 255) * f)) << 8) \
        | min(255, int((c & 255) * f))


BLACK, WHITE = 0xFF000000, 0xFFFFFFFF


def panel(w, h, c, label='', tc=WHITE):
    """An opaque box with a border and a centred label."""
    cv = Canvas(w, h, c)
    cv.rect(0, 0, w, h, shade(c, 0.5))
    if w > 4 and h > 4:
        cv.rect(1, 1, w - 2, h - 2, shade(c, 1.4))
    if label:
        cv.ctext(0, 0, w, h, label, tc, 3)
    return cv


def sheet(fw, fh, labels, cols=None, colors=(0xFF3060C0, 0xFFC04040, 0xFF40A040, 0xFFC0A030)):
    """A grid of frames fw x fh, one label per frame, frames numbered row by row."""
    n = len(labels)
    cols = cols or n
    rows = (n + cols - 1) // cols
    cv = Canvas(fw * cols, fh * rows, 0)
    for i, lab in enumerate(labels):
        x, y = i % cols * fw, i // cols * fh
        c = colors[i % len(colors)]
        cv.fill(x + 1, y + 1, fw - 2, fh - 2, c)
        cv.rect(x, y, fw, fh, shade(c, 0.5))
        cv.ctext(x, y, fw, fh, lab, WHITE, 2)
    return cv


def digits(cw, ch, chars, c):
    """A one-row strip of characters, cell cw x ch each, transparent background."""
    cv = Canvas(cw * len(chars), ch, 0)
    for i, s in enumerate(chars):
        cv.text(i * cw + (cw - 5) // 2, (ch - 7) // 2, s, c)
    return cv


def corners(size, c):
    """Corner ornaments for the frame and box drawers (they cut the image into quarters)."""
    cv = Canvas(size, size, 0)
    h = size // 2
    for qx in (0, h):
        for qy in (0, h):
            cv.fill(qx + 1, qy + 1, h - 2, h - 2, c)
            cv.rect(qx, qy, h, h, shade(c, 0.4))
    return cv


def figure(w, h, body, head=0xFFF0C8A0, label=''):
    """A standing character: head, body box and feet, on a transparent background."""
    cv = Canvas(w, h, 0)
    hs = max(4, min(w, h) // 3)
    cv.ellipse((w - hs) // 2, 1, hs, hs, head)
    cv.fill(w // 5, hs, w - 2 * (w // 5), h - hs - max(2, h // 8), body)
    cv.rect(w // 5, hs, w - 2 * (w // 5), h - hs - max(2, h // 8), shade(body, 0.5))
    cv.fill(w // 4, h - max(2, h // 8), w // 5, max(2, h // 8), 0xFF402010)
    cv.fill(w - w // 4 - w // 5, h - max(2, h // 8), w // 5, max(2, h // 8), 0xFF402010)
    if label:
        cv.ctext(0, hs, w, h - hs, label, WHITE)
    return cv


# Placeholder art for every ResourcePaths image (index -> canvas). Sizes follow the draw calls:
# frame sheets are cut with drawSpriteFrame(frame, fw, fh) (columns = width / fw), digit strips
# with drawNumber/drawDigits (one row, one cell per charset character), frame/box images are cut
# into quarters, everything else is drawn whole at the given place.
def ui_images():
    img = {}
    tan, brown, dark = 0xFFA39F87, 0xFF6A4A28, 0xFF202838
    for i in (23, 0, 103, 75):  # battle backgrounds {23,0,103,75}[p1], drawn at 0,0
        k = (23, 0, 103, 75).index(i)
        cv = Canvas(320, 240, (0xFF70A050, 0xFF80B0D0, 0xFFB06030, 0xFFC0B080)[k])
        cv.fill(0, 0, 320, 90, (0xFF90C0F0, 0xFFD0E8F8, 0xFF603020, 0xFFE0C890)[k])
        cv.ctext(0, 20, 320, 30, 'BATTLE %d' % k, WHITE, 3)
        img[i] = cv
    img[88] = panel(320, 24, 0xC0302010)                   # battle top bar at 0,0
    img[10] = panel(320, 66, 0xFF5A4028)                    # battle bottom panel at 0,174
    img[89] = figure(70, 69, 0xFF3060C0, label='HERO')            # player portrait at 0,171
    img[114] = corners(16, 0xFFE0C060)                      # command box marks at 75/178,185
    img[98] = sheet(16, 16, ['V'], colors=(0xFFFF4040,))    # target marker
    img[71] = sheet(46, 22, ['', ''], colors=(0xFF604830, 0xFFC09040))       # command slot
    img[45] = sheet(34, 17, ['KILL', 'ATK', 'CATCH', 'PET', 'MOUNT', 'ITEM', 'FLEE'], 1,
                    colors=(0xFFE0A020,))               # selected command labels
    img[22] = sheet(34, 17, ['KILL', 'ATK', 'CATCH', 'PET', 'MOUNT', 'ITEM', 'FLEE'], 1,
                    colors=(0xFF705030,))               # command labels
    img[8] = digits(6, 9, '0123456789/+', WHITE)
    img[113] = digits(7, 10, '0123456789', 0xFFFFE060)
    img[91] = digits(9, 12, '0123456789/+-%', 0xFFFFFFFF)   # floating numbers (14 cells)
    img[65] = digits(9, 12, '0123456789/+-%', 0xFFFF5030)   # critical hits
    # title screen
    cv = Canvas(320, 240, 0xFF305890)
    cv.fill(0, 150, 320, 90, 0xFF407030)
    img[59] = cv
    img[86] = panel(190, 60, 0xFFC08020, 'RPG')
    img[13] = figure(60, 90, 0xFF3060C0, label='HERO')
    img[36] = figure(60, 90, 0xFFC04040)
    img[48] = panel(90, 30, 0xFFE0E0F0)
    img[26] = panel(80, 28, 0xFFE0E0F0)
    img[4] = panel(70, 26, 0xFFE0E0F0)
    img[96] = panel(110, 26, brown)
    img[70] = sheet(13, 19, ['<', '', '>'], colors=(0xFFE0C060,))
    img[117] = sheet(91, 16, ['NEW GAME', 'CONTINUE', 'SOUND', 'HELP', 'ABOUT', 'GAME CENTER', 'EXIT'], 1,
                     colors=(brown,))
    img[100] = panel(36, 24, dark, 'OK')
    # splash, intro, game over
    img[93] = panel(200, 80, 0xFFF08020, 'MOBILE')
    img[49] = panel(200, 80, 0xFF4080C0, 'CP')
    for n, i in enumerate((109, 81, 56, 33)):
        img[i] = panel(220, 150, (0xFF406080, 0xFF508050, 0xFF807040, 0xFFA03020)[n], 'STORY %d' % (n + 1))
    img[83] = panel(220, 90, 0xFF600000, 'GAME OVER')
    # portraits head01..05 (message box, iconIds {24,1,104,78,51})
    for n, i in enumerate((24, 1, 104, 78, 51)):
        img[i] = figure(72, 96, (0xFF3060C0, 0xFF8040A0, 0xFF40A060, 0xFFC08020, 0xFFA03030)[n], label='P%d' % (n + 1))
    # promo icons (p001, p005, p002, p006)
    for n, i in enumerate((55, 92, 31, 67)):
        img[i] = panel(60, 60, 0xFF4060A0, 'G%d' % (n + 1))
    # frames and panels
    img[6] = corners(16, 0xFFE0C060)
    img[60] = corners(12, 0xFFD0B050)
    img[29] = corners(12, 0xFFE0C060)
    img[53] = corners(14, 0xFFE0C060)        # 7x7 quadrants, frames 0..3
    img[87] = panel(8, 7, brown)             # panel border cap
    img[111] = panel(12, 7, shade(brown, 1.3))  # panel border tile
    img[32] = panel(24, 24, tan)             # slot
    img[107] = panel(24, 24, 0xFF505050, 'X')  # locked slot
    img[28] = panel(10, 10, 0xFF20A020)      # "in party / equipped" badge
    img[2] = sheet(12, 24, ['M', 'F'], colors=(0xFF3080F0, 0xFFF06080))   # gender
    img[105] = sheet(16, 17, ['', ''], colors=(0xFFFFD020, 0xFF606060))  # star on / off
    img[120] = sheet(5, 7, ['', '', ''], colors=(0xFFFFE060,))            # small arrow
    img[37] = sheet(10, 10, ['', '', ''], colors=(0xFF40C040, 0xFFC04040, 0xFF808080))  # up/down/same
    img[14] = sheet(9, 6, [''], colors=(0xFFFFE060,))                     # scroll arrow
    img[79] = sheet(21, 14, ['OK', 'BK', 'GO'], colors=(0xFF306030, 0xFF603030, 0xFF303060))
    img[52] = panel(48, 24, 0xFFE04060, 'LOVE')
    img[77] = panel(40, 16, tan, 'FEE')
    img[9] = panel(16, 16, 0xFF808080)
    # icons: pets (petIcons), talents (talentIcons), goods (goodsIcons), equipment (equipIcons), mounts (mountIcons)
    groups = ((C.PET_ICONS, 0xFF5090D0, 'P'), (C.TALENT_ICONS, 0xFF9050C0, 'T'),
              (C.GOODS_ICONS, 0xFF40A040, 'G'), (C.EQUIP_ICONS, 0xFFC07030, 'E'),
              (C.MOUNT_ICONS, 0xFFB04040, 'M'))
    for ids, c, p in groups:
        for n, i in enumerate(ids):
            img[i] = panel(22, 22, c, '%s%d' % (p, n))
    missing = [i for i in range(127) if i not in (61, 76, 118) and i not in img]
    if missing:
        raise SystemExit('no placeholder for images %s' % missing)
    return img


# ---------------------------------------------------------------- map tiles
def _noise(x, y, seed):
    return (x * 73856093 ^ y * 19349663 ^ seed * 83492791) % 97


def tile(cv, n, name):
    """Paints tile name into cell n of an 8-column sheet of 16x16 tiles."""
    x0, y0 = n % 8 * 16, n // 8 * 16
    base = {'grass': 0xFF58A040, 'grass2': 0xFF4C9438, 'path': 0xFFC8A868, 'floor': 0xFFA0A0A0,
            'flowers': 0xFF58A040, 'sand': 0xFFE0D090, 'water': 0xFF3070D0}.get(name)
    if base is not None:
        cv.fill(x0, y0, 16, 16, base)
        for y in range(16):
            for x in range(16):
                r = _noise(x, y, n)
                if r < 9:
                    cv.fill(x0 + x, y0 + y, 1, 1, shade(base, 0.85))
                elif name == 'water' and r > 90:
                    cv.fill(x0 + x, y0 + y, 2, 1, 0xFF80B0F0)
        if name == 'flowers':
            for fx, fy, c in ((3, 3, 0xFFFF4040), (11, 5, 0xFFFFFF40), (6, 11, 0xFFFFFFFF), (13, 12, 0xFFFF80C0)):
                cv.fill(x0 + fx, y0 + fy, 2, 2, c)
        if name == 'floor':
            cv.rect(x0, y0, 16, 16, 0xFF808080)
        return
    if name == 'tree':
        cv.fill(x0 + 6, y0 + 10, 4, 6, 0xFF704020)
        cv.ellipse(x0 + 1, y0, 14, 12, 0xFF206020)
        cv.ellipse(x0 + 3, y0 + 1, 8, 6, 0xFF308830)
    elif name == 'rock':
        cv.ellipse(x0 + 1, y0 + 4, 14, 11, 0xFF808078)
        cv.ellipse(x0 + 3, y0 + 5, 7, 5, 0xFFA0A098)
    elif name == 'fence':
        cv.fill(x0, y0 + 5, 16, 2, 0xFF906030)
        cv.fill(x0, y0 + 10, 16, 2, 0xFF906030)
        cv.fill(x0 + 2, y0 + 2, 3, 13, 0xFF704020)
        cv.fill(x0 + 11, y0 + 2, 3, 13, 0xFF704020)
    elif name == 'roof':
        cv.fill(x0, y0, 16, 16, 0xFFB03020)
        for y in range(0, 16, 4):
            cv.fill(x0, y0 + y, 16, 1, 0xFF802018)
    elif name == 'wall':
        cv.fill(x0, y0, 16, 16, 0xFFD8C8A0)
        cv.rect(x0, y0, 16, 16, 0xFFA09070)
        cv.fill(x0 + 5, y0 + 5, 6, 5, 0xFF6080C0)
    elif name == 'door':
        cv.fill(x0, y0, 16, 16, 0xFFD8C8A0)
        cv.fill(x0 + 4, y0 + 3, 8, 13, 0xFF704020)
    elif name == 'sign':
        cv.fill(x0 + 7, y0 + 8, 2, 8, 0xFF704020)
        cv.fill(x0 + 2, y0 + 2, 12, 7, 0xFFC09050)
        cv.rect(x0 + 2, y0 + 2, 12, 7, 0xFF704020)


GROUND = ['grass', 'grass2', 'path', 'floor', 'flowers', 'sand', 'water']
COVER = ['tree', 'rock', 'fence', 'roof', 'wall', 'door', 'sign']


def tile_sheet(names):
    cv = Canvas(128, 16 * ((len(names) + 7) // 8), 0)
    for n, name in enumerate(names):
        tile(cv, n, name)
    return cv.png()


def map_entry(rows):
    """p0.bin entry: 3 layers (ground, cover: s16 cells = tile + 1; last layer: s8 walkability)."""
    cols = len(rows[0])
    for r in rows:
        if len(r) != cols:
            raise SystemExit('map row %r is not %d wide' % (r, cols))
    w = W()
    w.u8(3)
    cells = [[C.LEGEND[ch] for ch in r] for r in rows]
    for layer in range(3):
        w.u8(0)
        w.s16(cols)
        w.s16(len(rows))
        w.u8(16)
        w.u8(16)
        for r in cells:
            for g, c, walk in r:
                if layer == 0:
                    w.s16(GROUND.index(g) + 1)
                elif layer == 1:
                    w.s16(COVER.index(c) + 1 if c else 0)
                else:
                    w.u8(map_cell(walk))
    return bytes(w.b)


# ---------------------------------------------------------------- music
def midi(notes, tempo=400000):
    """A format-0 MIDI file playing (note, ticks) pairs on channel 0 (note 0 = rest)."""
    def vlq(v):
        out = [v & 0x7F]
        while v > 127:
            v >>= 7
            out.insert(0, 0x80 | v & 0x7F)
        return bytes(out)
    ev = b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\x00\xc0\x48'
    wait = 0
    for note, ticks in notes:
        if note:
            ev += vlq(wait) + bytes((0x90, note, 90)) + vlq(ticks) + bytes((0x80, note, 0))
            wait = 0
        else:
            wait += ticks
    ev += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def tune(text, ticks=96):
    """Notes written as C D E F G A B (octave 5), lower case one octave up, '-' a rest."""
    base = dict(zip('CDEFGAB', (60, 62, 64, 65, 67, 69, 71)))
    return [((base[c.upper()] + (12 if c.islower() else 0)) if c != '-' else 0, ticks) for c in text]


# ---------------------------------------------------------------- fonts
def glyph_files():
    """font12.vt / font16.vt from glyphs.txt: s32 N, then per glyph S rows of (s16 bits, s16 0)."""
    out = {}
    size = None
    glyphs = {12: [], 16: []}
    for line in open(os.path.join(HERE, 'glyphs.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.startswith('#') or not line:
            continue
        if line in ('[12]', '[16]'):
            size = int(line[1:3])
            continue
        hexrows = line.split(' ', 1)[1]
        d = 3 if size == 12 else 4
        glyphs[size].append([int(hexrows[i:i + d], 16) << (16 - size) for i in range(0, len(hexrows), d)])
    for size in (12, 16):
        w = W()
        w.s32(len(glyphs[size]))
        for g in glyphs[size]:
            for row in g:
                w.s16(row)
                w.s16(0)
        out['font%d.vt' % size] = bytes(w.b)
    return out


# ---------------------------------------------------------------- scripts
class Strings(object):
    """s.bin: every text a script shows, stored once, in first-use order."""

    def __init__(self):
        self.items = ['']

    def __call__(self, text):
        if text not in self.items:
            self.items.append(text)
        return self.items.index(text)

    def bin(self):
        w = W()
        w.s16(len(self.items))
        for t in self.items:
            w.utf(t)
        return bytes(w.b)


CMP = {'<': 0, '<=': 1, '>': 2, '>=': 3, '==': 4, '!=': 5}
# name -> (opcode, parameter kinds, defaults for trailing parameters). Kinds: s = text (s.bin index),
# i = number, c = comparison, l = label (a jump continues at the labelled command).
OPS = {
    'set': (0, 'iii', ()), 'add': (0, 'iii', ()), 'unless': (1, 'icil', ()), 'goto': (2, 'l', ()),
    'say': (5, 'ssii', (0, 0)), 'subtitle': (5, 'ssii', ()), 'key': (6, 'i', ()), 'wipe': (7, 'i', ()),
    'effect': (8, 'ii', ()), 'task': (9, 'i', ()), 'marker': (10, 'ii', ()), 'warp': (11, 'iiii', (0,)),
    'music': (12, 'ii', (0,)), 'camera': (14, 'ii', (0,)), 'place': (16, 'iii', ()), 'walk': (17, 'iii', ()),
    'ride': (19, 'i', ()), 'save': (20, '', ()), 'hint': (22, 'iis', ()), 'battle': (23, 'iiiiiii', ()),
    'reward': (25, 'ii', ()), 'skill': (26, 'i', ()), 'pet': (27, 'ii', ()), 'mount': (28, 'i', ()),
    'goods': (30, 'ii', ()), 'equip': (31, 'i', ()), 'shop': (32, 'i', ()), 'hud': (36, 'i', ()),
    'fade': (37, 'ii', ()), 'end': (3, '', ()),
}


def assemble(cmds, strings):
    """A script (list of tuples) -> list of (opcode, [s16 params]); a terminator is appended."""
    labels, body = {}, []
    for c in cmds:
        if c[0] == 'label':
            labels[c[1]] = len(body)
        else:
            body.append(c)
    body.append(('end',))
    out = []
    for c in body:
        name, args = c[0], list(c[1:])
        if name == 'subtitle':
            args = ['', args[0], 0, 1]
        elif name == 'set':
            args = [args[0], 0, 0, args[1]]
        elif name == 'add':
            args = [args[0], 1, 0, args[1]]
        elif name == 'battle':  # background, type, enemy kind, level  -> count 1, second id unused
            args = [args[0], args[1], 1, args[2], 0, args[3], 0]
        code, kinds, defaults = OPS[name]
        if name == 'set' or name == 'add':
            kinds = 'iiii'
        args += list(defaults[len(args) - len(kinds):]) if len(args) < len(kinds) else []
        if len(args) != len(kinds):
            raise SystemExit('bad command %r' % (c,))
        params = []
        for k, a in zip(kinds, args):
            if k == 's':
                params.append(strings(a))
            elif k == 'c':
                params.append(CMP[a])
            elif k == 'l':
                params.append(labels[a] - 1)  # the runner continues at target + 1
            else:
                params.append(a)
        if name == 'unless':  # var, cmp, source 0 (a number), value, target
            params = [params[0], params[1], 0, params[2], params[3]]
        out.append((code, params))
    return out


# ---------------------------------------------------------------- animations (a.bin)
# Body format (formats-sprite.md): u8 flags, u8 I, I x u8 image, u8 F, F x frame, u8 A, A x action.
# frame = bounds l,t,r,b, hit box l,t,r,b (s16 each), u8 P, P x (u8 img, s16 sx,sy,w,h,dx,dy, u8 transform)
# action = u8 flags (1 = once), u8 N, N x (u8 frame, u8 ticks)
MAP_W, MAP_H = 24, 32      # map character frames (row 0 of a character image, 8 frames)
BAT = 48                   # battle frames (row 1, 6 frames) and effect frames (4 a row, 3 rows)
NOHIT = (0, 0, 0, 0)


def anim(images, frames, actions, flags=0):
    w = W()
    w.u8(flags)
    w.u8(len(images))
    for i in images:
        w.u8(i)
    w.u8(len(frames))
    for bounds, hit, parts in frames:
        for v in bounds + hit:
            w.s16(v)
        w.u8(len(parts))
        for img, sx, sy, pw, ph, dx, dy, tr in parts:
            w.u8(img)
            for v in (sx, sy, pw, ph, dx, dy):
                w.s16(v)
            w.u8(tr)
    w.u8(len(actions))
    for once, steps in actions:
        w.u8(once)
        w.u8(len(steps))
        for f, t in steps:
            w.u8(f)
            w.u8(t)
    return bytes(w.b)


def cell(sx, sy, cw, ch, hit=False, dy=0):
    """A frame showing one cell of image 0, feet (origin) at its bottom centre."""
    b = (-cw // 2, -ch + dy, cw // 2, dy)
    return (b, b if hit else NOHIT, [(0, sx, sy, cw, ch, -cw // 2, -ch + dy, 0)])


EMPTY = ((0, 0, 0, 0), NOHIT, [])


def walker(image, cast=False):
    """Map character: 0-3 stand up/down/left/right, 4-7 walk; with cast also 8-11 (once)."""
    frames = [cell(k * MAP_W, 0, MAP_W, MAP_H) for k in range(8)]
    acts = [(0, [(2 * d, 10)]) for d in range(4)] + [(0, [(2 * d, 4), (2 * d + 1, 4)]) for d in range(4)]
    if cast:
        acts += [(1, [(2 * d + 1, 6), (2 * d, 2)]) for d in range(4)]
    return anim([image], frames, acts)


def battler(image):
    """Battle unit: 0 idle, 1 attack (hit on the strike frame), 2 hurt, 3 cast, 4 idle, 5/6 specials."""
    frames = [cell(k * BAT, MAP_H, BAT, BAT, hit=(k == 3)) for k in range(6)]
    idle = (0, [(0, 6), (1, 6)])
    return anim([image], frames, [idle, (1, [(2, 3), (3, 4), (0, 2)]), (1, [(4, 4), (0, 2)]),
                                  (1, [(5, 4), (5, 4), (0, 1)]), idle, (1, [(2, 2), (3, 3), (5, 3), (0, 1)]),
                                  (1, [(5, 3), (3, 3), (0, 1)])])


def effect(image, loop=False, actions=4, hits=True):
    """Burst: rows 0..2 of 4 stages each (main colour, green, blue); action a uses row max(0, a-1);
    the third stage has the hit box (hits=False: none, for the plain hit spark 91, whose hit the
    attacker's strike frame already dealt); a once-effect ends on an empty frame."""
    frames = [cell(k % 4 * BAT, k // 4 * BAT, BAT, BAT, hit=hits and k % 4 == 2, dy=BAT // 2) for k in range(12)]
    frames.append(EMPTY)
    acts = []
    for a in range(actions):
        r = max(0, a - 1) % 3 * 4
        steps = [(r, 2), (r + 1, 2), (r + 2, 3), (r + 3, 2)]
        acts.append((0, steps) if loop else (1, steps + [(12, 1)]))
    return anim([image], frames, acts)


def marker(image):
    """Destination arrows 0-3 (up/down/left/right), bobbing."""
    frames = [cell(d * 16, 0, 16, 16, dy=-20) for d in range(4)] + [cell(d * 16, 0, 16, 16, dy=-24) for d in range(4)]
    return anim([image], frames, [(0, [(d, 5), (d + 4, 5)]) for d in range(4)])


def projectile(image):
    """Fire fruit: 0-3 launch (once), 4-7 burst (once), 8 the burst on a hit entity (once)."""
    frames = [cell(k * BAT, 0, BAT, BAT, dy=BAT // 2) for k in range(4)] + [EMPTY]
    return anim([image], frames, [(1, [(0, 2), (1, 2)])] * 4 + [(1, [(2, 2), (3, 2), (4, 1)])] * 5)


def anim_plan():
    """Animation id -> (builder, image name). Ids not listed get the spare walker."""
    p = {0: (walker, 'player00'), 4: (walker, 'player00'), 6: ('dragon', 'logic_fly'),
         18: (battler, 'player00_1'), 23: (effect, 'battle_siwang'), 91: ('hit', 'battle_texiao'),
         117: (marker, 'logic_lubiao0'), 119: (projectile, 'logic_fly_h'), 120: (effect, 'ui_jiehun')}
    for n in range(4):  # hero on the mounts: map forms 7..10, battle sprites 19..22
        p[7 + n] = (walker, 'player0%d' % (n + 1))
        p[19 + n] = (battler, 'player0%d' % (n + 1))
    for n in range(32):  # monsters / pets: Enemy.bin sprite id = 24 + kind
        p[24 + n] = (battler, 'enemy%02d' % n)
    for n, name in enumerate(C.NPC_ANIMS):  # map NPCs
        p[C.NPC_ANIM_BASE + n] = (walker, name)
    for n, k in enumerate((0, 1, 2, 3, 4, 5, 6, 9, 10)):  # skill effects 61..69
        p[61 + n] = (effect, 'battle_skill%02d' % k)
    p[C.TRIGGER_ANIM] = ('trigger', None)
    return p


def anim_bin():
    names = [n[:n.rindex('.')] for n in IMAGE_FILES]
    plan = anim_plan()
    bodies = []
    for i in range(128):
        kind, name = plan.get(i, (walker, 'npc_yingzi'))
        img = names.index(name) if name else None
        if kind == 'dragon':
            body = walker(img, cast=True)
        elif kind == 'hit':
            body = effect(img, loop=True, hits=False)
        elif kind == 'trigger':  # flags bit 0: no images, never drawn
            body = anim([], [EMPTY], [(0, [(0, 1)])], flags=1)
        else:
            body = kind(img)
        bodies.append(struct.pack('>H', len(body)) + body)
    return container(bodies)


def anim_images():
    """Every ResourceNames image as a .dat, laid out for the builder that uses it."""
    out = {}
    for n, fname in enumerate(IMAGE_FILES):
        name = fname[:fname.rindex('.')]
        c = 0xFF000000 | (_noise(n, 7, 3) * 2 + 40) << 16 | (_noise(n, 11, 5) * 2 + 40) << 8 | (_noise(n, 13, 9) * 2 + 40)
        if name.startswith(('battle_skill', 'battle_texiao', 'battle_siwang', 'battle_yanwu', 'battle_feifu',
                            'logic_fly_h', 'ui_jiehun')):
            cv = Canvas(4 * BAT, 3 * BAT, 0)
            for r, rc in enumerate((c | 0xFF808080, 0xFF40E040, 0xFF4080FF)):
                for k in range(4):
                    s = 10 + k * 9
                    cv.ellipse(k * BAT + (BAT - s) // 2, r * BAT + (BAT - s) // 2, s, s, rc if k < 3 else shade(rc, 0.6))
        elif name.startswith('logic_lubiao'):
            cv = Canvas(64, 16, 0)
            for d, t in enumerate('^V<>'):
                cv.fill(d * 16 + 2, 2, 12, 12, 0xFFC040FF)
                cv.ctext(d * 16, 0, 16, 16, {'^': 'A', 'V': 'V'}.get(t, t), WHITE)
        else:
            cv = character(name, c)
        out[fname.replace('.png', '.dat')] = cv
    return out


def character(name, c):
    """Row 0: 8 map frames (up, up2, down, down2, left, left2, right, right2); row 1: 6 battle frames."""
    cv = Canvas(6 * BAT, MAP_H + BAT, 0)
    digits = ''.join(ch for ch in name if ch.isdigit())
    label = {'enemy': 'E', 'npc': 'N', 'player': 'P', 'boss': 'B'}.get(name.rstrip('0123456789_'), '') + digits[-2:]
    label = 'HERO' if name.startswith('player00') else (label or name[:3].upper())
    for k in range(8):
        d, ph = k // 2, k % 2
        x = k * MAP_W
        cv.fill(x + 4, 9, 16, 17, c)
        cv.rect(x + 4, 9, 16, 17, shade(c, 0.4))
        cv.ellipse(x + 6, 0, 12, 11, 0xFFF0C8A0)
        eye = {0: None, 1: (9, 4), 2: (7, 4), 3: (12, 4)}[d]
        if eye:
            cv.fill(x + eye[0], eye[1], 2, 2, BLACK)
            if d == 1:
                cv.fill(x + eye[0] + 4, eye[1], 2, 2, BLACK)
        cv.fill(x + 6 + 2 * ph, 26, 4, 6, 0xFF402010)
        cv.fill(x + 14 - 2 * ph, 26, 4, 6, 0xFF402010)
        cv.ctext(x + 4, 10, 16, 15, label[-1:], WHITE)
    for k in range(6):
        x, y = k * BAT, MAP_H
        body = {4: 0xFFFF4040, 5: shade(c, 1.6)}.get(k, c)
        off = {1: 1, 2: -3, 3: 5}.get(k, 0)
        cv.fill(x + 10 + off, y + 14, 28, 30, body)
        cv.rect(x + 10 + off, y + 14, 28, 30, shade(body, 0.4))
        cv.ellipse(x + 14 + off, y + 1, 20, 15, 0xFFF0C8A0)
        cv.fill(x + 16 + off, y + 6, 3, 3, BLACK)
        if k == 3:
            cv.fill(x + 38, y + 22, 10, 4, 0xFFFFFFFF)
        cv.fill(x + 13 + off, y + 44, 8, 4, 0xFF402010)
        cv.fill(x + 27 + off, y + 44, 8, 4, 0xFF402010)
        cv.ctext(x + 10 + off, y + 16, 28, 26, label, WHITE)
    return cv


# ---------------------------------------------------------------- scenes (c.bin)
def map_cell(walkable):
    """Collision layer value: 0 free, 1 blocked."""
    return 0 if walkable else 1


def scene_entry(scene, strings):
    """c.bin entry: byte table, preload list, entities (32 bytes each), groups, scripts."""
    w = W()
    w.u8(0)
    anims = sorted(set(e['anim'] for e in scene['entities']))
    w.s16(len(anims))
    for a in anims:
        w.s16(a)
    w.s16(len(scene['entities']))
    for e in scene['entities']:
        w.s16(16)
        w.s16(e['anim'])
        w.s16(e['x'])
        w.s16(e['y'])
        w.u8(e.get('facing', 1))
        w.u8(e.get('flags', 0))
        w.s16(e.get('script', -1))
        w.u8(e.get('trigger', 0))
        w.u8(e.get('action', -1))
        w.s16(0)
        for v in tuple(e.get('box', NOHIT)) + tuple(e.get('area', NOHIT)):
            w.s16(v)
    w.u8(0)  # no groups
    scripts = scene['scripts']
    w.u8(len(scripts))
    for sid in sorted(scripts):
        cmds = assemble(scripts[sid], strings)
        w.s16(sid)
        w.s16(len(cmds))
        for code, params in cmds:
            w.u8(code)
            w.u8(len(params))
            for v in params:
                w.s16(v)
    return bytes(w.b)


def image_files():
    """ResourceNames.imageFiles as read from the Java source."""
    import re
    src = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'unnamed', 'ResourceNames.java'),
               encoding='utf-8').read()
    part = src[src.index('imageFiles'):]
    return re.findall(r'"([^"]+)"', part[:part.index('};')])


# ---------------------------------------------------------------- output
LAYOUTS = {  # record layouts in read order: b s8, h s16, i s32, U UTF
    'Goods.bin': ('UUhbbbhhUUbbb', C.GOODS), 'Equip.bin': ('UUhhbbhhhhb', C.EQUIP),
    'Skill.bin': ('UUbbbhbbhhhbhhbhbUhhhhb', C.SKILLS), 'PetTalent.bin': ('UUbbbUbbb', C.TALENTS),
    'Enemy.bin': ('UUbbhUUUUUUbbUUUU', C.ENEMIES), 'Drop.bin': ('UbbUb', C.DROPS),
    'Player.bin': ('UUbhUUUUbbUi', C.PLAYER), 'Mount.bin': ('UUbhUh', C.MOUNTS), 'Task.bin': ('UU', C.TASKS),
    'Trade.bin': ('UUU', C.TRADES), 'Scene.bin': ('Ub', C.SCENES), 'NPC.bin': ('U', [(n,) for n in C.NPCS]),
}


def help_txt():
    """UTF-16BE with a BOM, CRLF line ends (readLines drops the char before each LF)."""
    return ('\ufeff' + ''.join(line + '\r\n' for line in C.HELP)).encode('utf-16-be')


def jad():
    return '\n'.join((
        'MIDlet-1: unnamed,,game.Main',
        'MIDlet-Name: unnamed',
        'MIDlet-Vendor: unnamed',
        'MIDlet-Version: 1.0.0',
        'MicroEdition-Configuration: CLDC-1.1',
        'MicroEdition-Profile: MIDP-2.0',
        'FeeMode: 0',
        'GameCenterUrl: http://localhost/',
        'Term: N73',
        '')).encode('ascii')


def build():
    files = {}
    strings = Strings()
    for name, (layout, records) in LAYOUTS.items():
        files[name] = table(layout, records)
    files['help.txt'] = help_txt()
    files.update(glyph_files())
    files['sd.bin'] = container([midi(tune(t)) for t in C.MUSIC])
    sheets = {2: tile_sheet(GROUND), 1: tile_sheet(COVER)}
    files['bi.bin'] = container([struct.pack('>H', len(p)) + p for p in
                                 [sheets.get(i, sheets[2] if i % 2 == 0 else sheets[1]) for i in range(7)]])
    files['p0.bin'] = container([map_entry(m) for m in C.MAPS])
    files['c.bin'] = container([scene_entry(s, strings) for s in C.SCENE_DATA])
    files['a.bin'] = anim_bin()
    for i, cv in ui_images().items():
        files[RESOURCE_PATHS[i]] = dat(cv.png())
    for name, cv in anim_images().items():
        files[name] = dat(cv.png())
    files['s.bin'] = strings.bin()  # last: the scenes add their texts
    return files


def resource_paths():
    """ResourcePaths.assetPaths as read from the Java source (index -> file name with .dat)."""
    import re
    src = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'unnamed', 'ResourcePaths.java'),
               encoding='utf-8').read()
    return dict((int(n), p[1:].replace('.png', '.dat')) for n, p in re.findall(r'/\*\s*(\d+) \*/ "([^"]+)"', src))


def main():
    global RESOURCE_PATHS, IMAGE_FILES
    RESOURCE_PATHS = resource_paths()
    IMAGE_FILES = image_files()
    files = build()
    out = os.path.normpath(OUT)
    if not os.path.isdir(out):
        os.makedirs(out)
    for name in sorted(files):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(files[name])
    with open(os.path.join(HERE, '..', 'game.jad'), 'wb') as f:
        f.write(jad())
    print('%d files written to %s' % (len(files), out))


if __name__ == '__main__':
    main()

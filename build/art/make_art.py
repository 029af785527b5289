#!/usr/bin/env python3
"""Makes the placeholder art: one small PNG per icon-only control, a solid shape with a short word on it.

Run from anywhere: python3 build/art/make_art.py   (Python 3 standard library only: no fonts, no image
libraries; the letters come from the 5x7 pixel font below, so the PNGs are byte-for-byte the same on every
machine). It writes src/main/res/drawable-nodpi/<name>.png for every row of ART and stops first if a
drawable of the same name is still declared elsewhere (an XML shape or a <drawable> in values/), which
would make the name two resources.

Each image is SIZE x SIZE px: a circle or a rounded square in the row's colour with its word centred.
Text styles:
  solid - the word in white or near-black, whichever reads better on the colour;
  cut   - the word cut out of the shape (transparent), for drawables the code tints with a colour filter
          and for notification and picture-in-picture icons, which the system draws from the alpha only:
          the word then shows the background through it and survives the tint.
The colour tells the kind (green call/answer, red end/remove, purple video, grey an "off" state ...);
the two drawables of a state the code swaps (mute, speaker, video, play/pause, ...) differ in colour and
word.
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
RES = os.path.join(ROOT, 'src', 'main', 'res')
OUT = os.path.join(RES, 'drawable-nodpi')
SIZE = 96

# (drawable name, word ('\n' between lines), colour, shape ('round' square or 'circle'), text style ('solid' or 'cut'))
ART = [
    # inbox app bar (on the dark blue app bar: light shapes, dark words)
    ('ms_main_ic_back', 'Back', '#ECEFF1', 'round', 'solid'),
    ('ms_main_ic_search', 'Search', '#B3E5FC', 'round', 'solid'),
    ('ms_main_ic_new_conversation', 'New', '#C8E6C9', 'round', 'solid'),
    ('ms_main_ic_setting', 'Settings', '#FFE0B2', 'round', 'solid'),
    # back/close everywhere else (tinted by the search and PIN screens: cut)
    ('ms_ic_back', 'Back', '#1B1F24', 'round', 'cut'),
    ('ms_ic_close_circle', 'Close', '#455A64', 'round', 'cut'),
    ('ms_ic_prev', 'Prev', '#37474F', 'round', 'solid'),
    ('ms_ic_next', 'Next', '#37474F', 'round', 'solid'),
    ('ms_ic_left_arrow', 'Open', '#37474F', 'round', 'cut'),
    # chat screen: app bar
    ('ms_ic_chat_back', 'Back', '#1B1F24', 'round', 'solid'),
    ('ms_ic_chat_call', 'Call', '#2E7D32', 'round', 'solid'),
    ('ms_ic_chat_video', 'Video', '#6A1B9A', 'round', 'solid'),
    ('ms_ic_chat_setting', 'Settings', '#5D4037', 'round', 'solid'),
    ('ms_ic_menu_setting', 'Settings', '#5D4037', 'round', 'solid'),
    ('ms_ic_info_personal', 'Info', '#00695C', 'round', 'solid'),
    ('ms_ic_add_member_chat', 'Add', '#00796B', 'round', 'solid'),
    # chat screen: input bar (more, photo and emoji are tinted when their panel is open: cut)
    ('ms_ic_chat_extend', 'More', '#546E7A', 'round', 'cut'),
    ('ms_ic_chat_image', 'Photo', '#0277BD', 'round', 'cut'),
    ('ms_ic_chat_camera', 'Camera', '#0277BD', 'round', 'solid'),
    ('ms_ic_chat_emoji', 'Emoji', '#8D6E00', 'round', 'cut'),
    ('ms_ic_chat_send', 'Send', '#1565C0', 'round', 'solid'),
    # chat screen: messages, emoji panel, menus
    ('ms_ic_audio_play', 'Play', '#2E7D32', 'circle', 'solid'),
    ('ms_ic_audio_pause', 'Pause', '#EF6C00', 'circle', 'solid'),
    ('ms_ic_react', 'React', '#F9A825', 'round', 'solid'),
    ('ms_ic_remove_react', 'Remove', '#C62828', 'round', 'solid'),
    ('ms_ic_delete_emoji', 'Delete', '#C62828', 'round', 'solid'),
    ('ms_ic_menu_add', 'Add', '#00796B', 'round', 'cut'),
    ('ms_ic_download_sticker', 'Get', '#1565C0', 'round', 'solid'),
    ('ms_ic_complete_sticker', 'Added', '#2E7D32', 'round', 'solid'),
    ('ms_ic_delete_sticker', 'Delete', '#C62828', 'round', 'solid'),
    ('ms_ic_update_sticker', 'Update', '#EF6C00', 'round', 'solid'),
    ('ms_ic_send_divine', 'Send', '#1565C0', 'round', 'solid'),
    ('ms_ic_selected_background', 'Selected', '#2E7D32', 'round', 'solid'),
    ('ms_ic_close_fill', 'Remove', '#C62828', 'round', 'solid'),
    ('ms_ic_option_link', 'More', '#546E7A', 'round', 'solid'),
    ('ms_ic_rotate_left', 'Rotate', '#546E7A', 'round', 'solid'),
    ('ms_ic_save_media_preview', 'Save', '#2E7D32', 'round', 'solid'),
    ('ms_ic_search_message', 'Search', '#1565C0', 'round', 'solid'),
    ('ms_ic_message_camera', 'Camera', '#0277BD', 'round', 'solid'),
    ('ms_ic_view_info', 'Info', '#00695C', 'round', 'cut'),
    ('ms_ic_reload', 'Reload', '#0277BD', 'round', 'solid'),
    ('ms_ic_play', 'Play', '#2E7D32', 'circle', 'solid'),
    ('ms_ic_pause', 'Pause', '#EF6C00', 'circle', 'solid'),
    ('ms_ic_restore_message', 'Restore', '#1565C0', 'round', 'solid'),
    ('ms_ic_restoring_message', 'Restoring', '#EF6C00', 'round', 'solid'),
    # conversation settings: the two states of each row
    ('ms_ic_hide_conversation', 'Hide', '#455A64', 'round', 'solid'),
    ('ms_ic_show_conversation', 'Show', '#00796B', 'round', 'solid'),
    ('ms_ic_on_notify', 'Notify\non', '#1565C0', 'round', 'solid'),
    ('ms_ic_off_notify', 'Notify\noff', '#9E9E9E', 'round', 'solid'),
    # contacts, search results, call history
    ('ms_ic_voice_call_enable', 'Call', '#2E7D32', 'round', 'solid'),
    ('ms_ic_video_call_enable', 'Video', '#6A1B9A', 'round', 'solid'),
    ('ms_ic_call_audio_menu', 'Call', '#2E7D32', 'round', 'solid'),
    ('ms_ic_call_video_menu', 'Video', '#6A1B9A', 'round', 'solid'),
    ('ms_ic_message', 'Message', '#0277BD', 'round', 'solid'),
    # call screens (on the dark call background: "off" states light grey, "on" states in colour)
    ('ms_ic_call', 'Call', '#2E7D32', 'circle', 'solid'),
    ('ms_ic_answer_video_call', 'Answer\nvideo', '#00796B', 'circle', 'solid'),
    ('ms_ic_call_end', 'End', '#C62828', 'circle', 'solid'),
    ('ms_ic_switch_camera', 'Switch', '#CFD8DC', 'circle', 'solid'),
    ('ms_ic_call_mic_on', 'Mute\noff', '#B0BEC5', 'circle', 'solid'),
    ('ms_ic_call_mic_off', 'Mute\non', '#FB8C00', 'circle', 'solid'),
    ('ms_ic_call_speaker_off', 'Speaker\noff', '#B0BEC5', 'circle', 'solid'),
    ('ms_ic_speaker_on', 'Speaker\non', '#64B5F6', 'circle', 'solid'),
    ('ms_ic_call_video_off', 'Video\noff', '#B0BEC5', 'circle', 'solid'),
    ('ms_ic_call_video_on', 'Video\non', '#CE93D8', 'circle', 'solid'),
    ('ms_ic_video_call_disable', 'Video', '#616161', 'circle', 'solid'),
    ('ms_ic_call_video_audio_mode_calling', 'To\nvideo', '#CE93D8', 'circle', 'solid'),
    ('ms_ic_call_video_audio_mode_dialing', 'To\nvideo', '#616161', 'circle', 'solid'),
    # picture-in-picture actions and notification icons (drawn by the system from the alpha: cut)
    ('ms_ic_mic_on_pip', 'Mute\noff', '#546E7A', 'circle', 'cut'),
    ('ms_ic_mic_off_pip', 'Mute\non', '#E65100', 'circle', 'cut'),
    ('ms_ic_camera_on_pip', 'Video\non', '#6A1B9A', 'circle', 'cut'),
    ('ms_ic_camera_off_pip', 'Video\noff', '#616161', 'circle', 'cut'),
    ('ms_ic_accept_call_pip', 'Answer', '#2E7D32', 'circle', 'cut'),
    ('ms_ic_call_pip', 'End', '#C62828', 'circle', 'cut'),
    ('ms_ic_incoming_call', 'In', '#1565C0', 'circle', 'cut'),
    ('ms_ic_outgoing_call', 'Out', '#BF360C', 'circle', 'cut'),
    ('ms_ic_miss_call', 'Missed', '#C62828', 'circle', 'cut'),
    ('ms_ic_send', 'Chat', '#1565C0', 'round', 'cut'),
    ('ms_ic_logout_sdk', 'Logged\nout', '#546E7A', 'round', 'cut'),
    ('ic_sontay_gf', 'Hanoi', '#2E7D32', 'circle', 'cut'),
    # decoded as a bitmap (a group's avatar in notifications)
    ('ms_ic_group', 'Group', '#7E57C2', 'circle', 'solid'),
    # map control: the "my location" dot (tinted by LocationWidget: cut)
    ('bg_my_location', 'Me', '#1E88E5', 'circle', 'cut'),
]

DARK = (0x1B, 0x1F, 0x24)
WHITE = (0xFF, 0xFF, 0xFF)

# 5x7 pixel font: '#' = ink. Lowercase letters with descenders have two more rows below the baseline.
FONT_SRC = """
A .###. #...# #...# ##### #...# #...# #...#
B ####. #...# #...# ####. #...# #...# ####.
C .###. #...# #.... #.... #.... #...# .###.
D ####. #...# #...# #...# #...# #...# ####.
E ##### #.... #.... ####. #.... #.... #####
F ##### #.... #.... ####. #.... #.... #....
G .###. #...# #.... #.### #...# #...# .####
H #...# #...# #...# ##### #...# #...# #...#
I ### .#. .#. .#. .#. .#. ###
J ..### ...#. ...#. ...#. #..#. #..#. .##..
K #...# #..#. #.#.. ##... #.#.. #..#. #...#
L #.... #.... #.... #.... #.... #.... #####
M #...# ##.## #.#.# #.#.# #...# #...# #...#
N #...# #...# ##..# #.#.# #..## #...# #...#
O .###. #...# #...# #...# #...# #...# .###.
P ####. #...# #...# ####. #.... #.... #....
Q .###. #...# #...# #...# #.#.# #..#. .##.#
R ####. #...# #...# ####. #.#.. #..#. #...#
S .#### #.... #.... .###. ....# ....# ####.
T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U #...# #...# #...# #...# #...# #...# .###.
V #...# #...# #...# #...# #...# .#.#. ..#..
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
X #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
Z ##### ....# ...#. ..#.. .#... #.... #####
a ..... ..... .###. ....# .#### #...# .####
b #.... #.... ####. #...# #...# #...# ####.
c ..... ..... .###. #.... #.... #.... .###.
d ....# ....# .#### #...# #...# #...# .####
e ..... ..... .###. #...# ##### #.... .###.
f ..## .#.. #### .#.. .#.. .#.. .#..
g ..... ..... .#### #...# #...# #...# .#### ....# .###.
h #.... #.... ####. #...# #...# #...# #...#
i # . # # # # #
j ..# ... ..# ..# ..# ..# ..# #.# .#.
k #... #... #..# #.#. ##.. #.#. #..#
l #. #. #. #. #. #. .#
m ..... ..... ##.#. #.#.# #.#.# #.#.# #.#.#
n ..... ..... ####. #...# #...# #...# #...#
o ..... ..... .###. #...# #...# #...# .###.
p ..... ..... ####. #...# #...# #...# ####. #.... #....
q ..... ..... .#### #...# #...# #...# .#### ....# ....#
r .... .... #.## ##.. #... #... #...
s ..... ..... .#### #.... .###. ....# ####.
t .#.. .#.. #### .#.. .#.. .#.. ..##
u ..... ..... #...# #...# #...# #...# .####
v ..... ..... #...# #...# #...# .#.#. ..#..
w ..... ..... #...# #...# #.#.# #.#.# .#.#.
x ..... ..... #...# .#.#. ..#.. .#.#. #...#
y ..... ..... #...# #...# #...# #...# .#### ....# .###.
z ..... ..... ##### ...#. ..#.. .#... #####
- ... ... ... ### ... ... ...
+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....
. . . . . . . #
"""
FONT = {}
for line in FONT_SRC.strip().splitlines():
    ch, *rows = line.split()
    FONT[ch] = rows
FONT[' '] = ['...'] * 7

CAP = 7          # rows above the baseline
LINE = 10        # rows from one line's top to the next's
DESCENT = 2


def text_cells(word):
    """Per line, the ink cells (col, row) in the line's own columns and rows; the block's size in cells."""
    lines = word.split('\n')
    per_line = []
    for line in lines:
        cells = set()
        x = 0
        for ch in line:
            rows = FONT[ch]
            for r, row in enumerate(rows):
                for c, bit in enumerate(row):
                    if bit == '#':
                        cells.add((x + c, r))
            x += len(rows[0]) + 1
        per_line.append(cells)
    width = max(line_width(line) for line in lines)
    height = (len(lines) - 1) * LINE + CAP
    return per_line, width, height, lines


def line_width(line):
    return sum(len(FONT[ch][0]) for ch in line) + max(len(line) - 1, 0)


def lum(rgb):
    def f(c):
        c = c / 255.0
        return c / 12.92 if c <= 0.03928 else ((c + 0.055) / 1.055) ** 2.4
    r, g, b = rgb
    return 0.2126 * f(r) + 0.7152 * f(g) + 0.0722 * f(b)


def contrast(a, b):
    la, lb = lum(a), lum(b)
    return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)


def parse(colour):
    h = colour.lstrip('#')
    return tuple(int(h[i:i + 2], 16) for i in (0, 2, 4))


def render(word, fill, shape, style):
    fill = parse(fill)
    ink = WHITE if contrast(WHITE, fill) >= contrast(DARK, fill) else DARK
    per_line, wc, hc, lines = text_cells(word)
    n = SIZE
    r = n / 2.0
    margin = n * 0.06
    # cell size: the text block fits inside the shape with a margin, and is never larger than 3.4 px a cell
    if shape == 'circle':
        half_diag = ((wc / 2.0) ** 2 + ((hc + (DESCENT if any(c in 'gjpqy' for c in lines[-1]) else 0)) / 2.0) ** 2) ** 0.5
        s = (r - margin) / half_diag
    else:
        s = min((n - 2 * margin) / wc, (n - 2 * margin) / hc)
    s = min(s, 3.4)
    # each line is centred on its own; the block of cap heights is centred vertically
    offsets = [(wc - line_width(line)) / 2.0 for line in lines]
    x0 = (n - wc * s) / 2.0
    y0 = (n - hc * s) / 2.0
    radius = n * 0.22
    sub = 4
    pixels = bytearray()
    for py in range(n):
        pixels.append(0)  # PNG filter byte: none
        for px in range(n):
            shape_hits = 0
            ink_hits = 0
            for sy in range(sub):
                y = py + (sy + 0.5) / sub
                for sx in range(sub):
                    x = px + (sx + 0.5) / sub
                    if shape == 'circle':
                        inside = (x - r) ** 2 + (y - r) ** 2 <= r * r
                    else:
                        dx = max(radius - x, 0, x - (n - radius))
                        dy = max(radius - y, 0, y - (n - radius))
                        inside = dx * dx + dy * dy <= radius * radius
                    if not inside:
                        continue
                    shape_hits += 1
                    if y < y0:
                        continue
                    row = int((y - y0) // s)
                    line = row // LINE
                    if line >= len(lines):
                        continue
                    cx = x - x0 - offsets[line] * s
                    if cx < 0:
                        continue
                    if (int(cx // s), row % LINE) in per_line[line]:
                        ink_hits += 1
            total = sub * sub
            if style == 'cut':
                alpha = (shape_hits - ink_hits) * 255 // total
                colour = fill
            else:
                alpha = shape_hits * 255 // total
                if shape_hits:
                    t = ink_hits / shape_hits
                    colour = tuple(int(round(fill[i] * (1 - t) + ink[i] * t)) for i in range(3))
                else:
                    colour = (0, 0, 0)
            if alpha == 0:
                colour = (0, 0, 0)
            pixels.extend(colour)
            pixels.append(alpha)
    return bytes(pixels)


def png(raw):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    header = struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def declared_elsewhere(names):
    """Drawables of these names that are still an XML file or a <drawable> in values/."""
    found = []
    for folder in sorted(os.listdir(RES)):
        path = os.path.join(RES, folder)
        if folder.startswith('drawable'):
            for f in sorted(os.listdir(path)):
                base, ext = os.path.splitext(f)
                if base in names and os.path.join(path, f) != os.path.join(OUT, base + '.png'):
                    found.append(os.path.join(folder, f))
        elif folder.startswith('values'):
            for f in sorted(os.listdir(path)):
                with open(os.path.join(path, f), encoding='utf-8') as fh:
                    text = fh.read()
                for name in sorted(names):
                    if '<drawable name="%s"' % name in text:
                        found.append('%s/%s: <drawable name="%s">' % (folder, f, name))
    return found


def main():
    names = [row[0] for row in ART]
    if len(set(names)) != len(names):
        sys.exit('make_art.py: a name is listed twice')
    clash = declared_elsewhere(set(names))
    if clash:
        sys.exit('make_art.py: these would be a second resource of the same name; delete them first:\n  '
                 + '\n  '.join(clash))
    os.makedirs(OUT, exist_ok=True)
    total = 0
    for name, word, fill, shape, style in ART:
        data = png(render(word, fill, shape, style))
        with open(os.path.join(OUT, name + '.png'), 'wb') as fh:
            fh.write(data)
        total += len(data)
    print('make_art.py: %d images, %d bytes, in %s' % (len(ART), total, os.path.relpath(OUT, ROOT)))


if __name__ == '__main__':
    main()

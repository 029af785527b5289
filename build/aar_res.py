#!/usr/bin/env python3
"""Makes an AAR's res/ folder readable by Debian's aapt (aapt1, Android 10): used by build/aapt.sh.

- folders qualified for API 30 and up are dropped (their attributes and system colours are unknown to it);
- declare-styleable entries naming android:lStar are dropped, and a format on an android: attribute is removed;
- <id name="x"/> becomes <item type="id" name="x"/>;
- <macro> resources (aapt2 only) are replaced by their values where they are used;
- a <dimen> holding a fraction becomes <item type="dimen">;
- ids named before the view that declares them (@id/x) are declared where named (@+id/x).
Usage: aar_res.py RES_DIR [RES_DIR ...]
"""
import os, re, shutil, sys

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')

def files(res):
    for dirpath, _, names in os.walk(res):
        for n in names:
            if n.endswith('.xml'):
                yield os.path.join(dirpath, n)

for res in sys.argv[1:]:
    for d in os.listdir(res):
        if re.search(r'-v(3\d|[4-9]\d)$', d):
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    texts = {}
    for f in files(res):
        with open(f, encoding='utf-8') as fh:
            s = fh.read()
        for name, value in MACRO.findall(s):
            macros[name] = value.strip()
        texts[f] = MACRO.sub('', s)
    def resolve(v, depth=0):
        m = re.fullmatch(r'[@?]macro/(.+)', v)
        return resolve(macros[m.group(1)], depth + 1) if m and depth < 20 else v
    for f, s in texts.items():
        s = re.sub(r'[@?]macro/[A-Za-z0-9_.]+', lambda m: resolve(m.group(0)), s)
        if '/values' in f:
            s = re.sub(r'[ \t]*<attr[^>]*name="android:lStar"[^>]*/>\n?', '', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        with open(f, 'w', encoding='utf-8') as fh:
            fh.write(s)

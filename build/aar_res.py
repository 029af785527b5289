#!/usr/bin/env python3
"""Makes an AAR's res/ folder readable by Debian's aapt (aapt1, Android 10): used by build/aapt.sh.

- folders qualified for API 30 and up are dropped (their attributes and system colours are unknown to it);
- declare-styleable entries naming android:lStar are dropped, and a format on an android: attribute is removed;
- <id name="x"/> becomes <item type="id" name="x"/>;
- <macro> resources (aapt2 only) are replaced by their values where they are used;
- a <dimen> holding a fraction becomes <item type="dimen">;
- ids named before the view that declares them (@id/x) are declared where named (@+id/x).
Usage: aar_res.py RES_DIR [RES_DIR ...]   (or: aar_res.py --r-java R_JAVA [R_JAVA ...], see add_framework_attrs)
"""
import os, re, shutil, sys

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')

def files(res):
    for dirpath, _, names in os.walk(res):
        for n in names:
            if n.endswith('.xml'):
                yield os.path.join(dirpath, n)

def rewrite_res(res):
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


# The dropped android:lStar entry is put back into the generated R classes (aapt.sh runs this on them after
# linking): androidx.core reads R.styleable.ColorStateListItem_android_lStar when it loads a colour selector.
# The attribute's id is Android 12's; the styleable array stays sorted by id, and the indices follow it.
FRAMEWORK_ATTRS = {('ColorStateListItem', 'android_lStar'): 0x01010647}


def add_framework_attrs(r_java):
    with open(r_java, encoding='utf-8') as fh:
        s = fh.read()
    for (styleable, attr), attr_id in FRAMEWORK_ATTRS.items():
        array = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % styleable, s)
        if not array or ('int %s_%s =' % (styleable, attr)) in s:
            continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', array.group(2))]
        index = re.compile(r'public static final int %s_(\w+) = (\d+);' % styleable)
        names = {int(i): n for n, i in index.findall(s)}
        entries = sorted([(ids[i], names[i]) for i in range(len(ids))] + [(attr_id, attr)])
        s = s[:array.start(2)] + ' ' + ', '.join('0x%08x' % i for i, _ in entries) + ' ' + s[array.end(2):]
        position = {n: i for i, (_, n) in enumerate(entries)}
        s = index.sub(lambda m: 'public static final int %s_%s = %d;' % (styleable, m.group(1), position[m.group(1)]), s)
        s = s.replace(array.group(1), 'public static final int %s_%s = %d;\n        %s' % (
            styleable, attr, position[attr], array.group(1)), 1)
    with open(r_java, 'w', encoding='utf-8') as fh:
        fh.write(s)


if sys.argv[1:2] == ['--r-java']:
    for path in sys.argv[2:]:
        add_framework_attrs(path)
else:
    for res in sys.argv[1:]:
        rewrite_res(res)

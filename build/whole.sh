#!/usr/bin/env bash
# The whole-tree compile: Kotlin over every file of src/main/java (in or out of build/outside.txt) with stubs/
# and the R classes, then javac over every Java file against the build's own classes. Writes the errors to
# build/app/target/whole/errors.txt (counts per file in per-file.txt) and prints their count, in total and per
# folder; never fails.
# Called by the `whole` profile: mvn -P whole process-classes
root=$(cd "$1" && pwd)
target=$2
classpath=$3
compiler=$4
out=$target/whole
rm -rf "$out"; mkdir -p "$out/kotlin" "$out/java"
echo "$classpath" > "$out/classpath.txt"
echo "$compiler" > "$out/compiler-classpath.txt"
java -Xmx6g -cp "$compiler" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 17 \
  -Xnullability-annotations=@android.annotation:warn -Xnullability-annotations=@libcore.util:warn \
  -cp "$classpath" -d "$out/kotlin" $(ls -d "$root/src/main/java" "$root/stubs" "$target/generated-sources/r" 2>/dev/null) > "$out/kotlin.txt" 2>&1
find "$root/src/main/java" -name '*.java' > "$out/java-files.txt"
javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 -d "$out/java" -cp "$target/classes:$classpath" \
  -sourcepath "$root/stubs:$target/generated-sources/r" @"$out/java-files.txt" > "$out/javac.txt" 2>&1
python3 - "$root" "$out" <<'PY'
import collections, re, sys
root, out = sys.argv[1].rstrip('/') + '/', sys.argv[2]
errors = []
for line in open(out + '/kotlin.txt', errors='replace'):
    m = re.match(r'(?:e: )?(?:file://)?(/[^:]+\.kt):\d+:\d+:? (?:error: )?(.*)', line)
    if m: errors.append((m.group(1), m.group(2).strip()))
for line in open(out + '/javac.txt', errors='replace'):
    m = re.match(r'(/[^:]+\.java):\d+: error: (.*)', line)
    if m: errors.append((m.group(1), m.group(2).strip()))
with open(out + '/errors.txt', 'w') as f:
    for path, msg in errors: f.write(f'{path.replace(root, "")}: {msg}\n')
files = collections.Counter(p.replace(root, '') for p, _ in errors)
folders = collections.Counter(p.rsplit('/', 1)[0] for p in files.elements())
print(f'whole-tree compile: {len(errors)} errors in {len(files)} files')
for folder, n in sorted(folders.items()): print(f'  {n:6d}  {folder}')
with open(out + '/per-file.txt', 'w') as f:
    for path, n in sorted(files.items()): f.write(f'{n:6d}  {path}\n')
PY

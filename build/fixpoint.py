#!/usr/bin/env python3
"""Finds the largest set of part files that compiles, and writes it into build/left-out.tsv.

Takes every file of the parts, src/main/java and stubs/src/main/java that build/left-out.tsv does
not leave out for a lasting reason (another copy is built, or it can't be made to compile), and runs
javac again and again, each time leaving out the files that javac found errors in, until the rest compiles. The
files left out that way get the line "not yet compiling: <first error>".

    python3 build/fixpoint.py [--parts 001_ixdaria,002_ixdaria] [--dry-run] [--out FILE] [--log FILE]

--parts limits the try to those parts (the others keep their lines); --out writes the new list
elsewhere; --log keeps javac's messages of the first round. Needs `mvn` for the classpath.
"""
import argparse
import os
import re
import shutil
import subprocess
import sys
import tempfile

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import count  # noqa: E402

ROOT = count.ROOT
NOT_YET = 'not yet compiling'
ERROR = re.compile(r'^(/.*?\.java):(\d+): error: (.*)$')


def classpath(work):
    out = os.path.join(work, 'cp.txt')
    subprocess.run(['mvn', '-B', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + out],
                   cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
    with open(out) as f:
        return f.read().strip()


def java_files(top):
    for dirpath, _, names in os.walk(top):
        for name in names:
            if name.endswith('.java'):
                yield os.path.join(dirpath, name)


def compile_once(files, cp, work, log=''):
    args = os.path.join(work, 'args.txt')
    with open(args, 'w') as f:
        f.write('-nowarn\n-Xmaxerrs\n1000000\n-encoding\nUTF-8\n--release\n17\n-implicit:none\n')
        f.write('-sourcepath\n%s\n' % os.path.join(work, 'none'))
        f.write('-cp\n%s\n-d\n%s\n' % (cp, os.path.join(work, 'classes')))
        for path in files:
            f.write('"%s"\n' % path.replace('\\', '/'))
    shutil.rmtree(os.path.join(work, 'classes'), ignore_errors=True)
    proc = subprocess.run(['javac', '@' + args], capture_output=True, text=True)
    if log:
        with open(log, 'w') as f:
            f.write(proc.stdout + proc.stderr)
    errors = {}
    for line in (proc.stdout + proc.stderr).splitlines():
        m = ERROR.match(line)
        if m:
            errors.setdefault(m.group(1), '%s (line %s)' % (m.group(3), m.group(2)))
    return proc.returncode, errors


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--parts', default='')
    ap.add_argument('--dry-run', action='store_true')
    ap.add_argument('--out', default=os.path.join(ROOT, 'build', 'left-out.tsv'))
    ap.add_argument('--log', default='')
    opts = ap.parse_args()
    parts = set(p for p in opts.parts.split(',') if p)

    with open(os.path.join(ROOT, 'build', 'left-out.tsv'), encoding='utf-8') as f:
        lines = f.read().splitlines()
    header = [l for l in lines if l.startswith('#')]
    kept = []
    rules = []
    for line in lines:
        if line.startswith('#') or not line:
            continue
        path, _, reason = line.partition('\t')
        in_scope = not parts or path.split('/')[0] in parts or path.startswith(('src/', 'stubs/'))
        if reason.startswith(NOT_YET) and in_scope:
            continue
        kept.append(line)
        rules.append(count.glob_to_regex(path))

    candidates = {}
    for part, path, rel in count.part_files(added=True):
        if any(rx.match(path) for rx in rules):
            continue
        candidates[os.path.join(ROOT, path)] = path

    work = tempfile.mkdtemp(prefix='fixpoint-')
    os.makedirs(os.path.join(work, 'none'))
    cp = classpath(work)
    dropped = {}
    rounds = 0
    while True:
        rounds += 1
        files = sorted(candidates)
        code, errors = compile_once(files, cp, work, opts.log if rounds == 1 else '')
        bad = [p for p in errors if p in candidates]
        print('round %d: %d files, %d with errors' % (rounds, len(files), len(errors)), flush=True)
        if code == 0:
            break
        if not bad:
            for p, e in sorted(errors.items()):
                print('error outside the parts: %s: %s' % (p, e))
            return 1
        for p in bad:
            dropped[candidates.pop(p)] = errors[p]

    new = header + kept + ['%s\t%s: %s' % (path, NOT_YET, reason.replace('\t', ' '))
                           for path, reason in sorted(dropped.items())]
    print('compiles: %d part files; left out as not yet compiling: %d' % (len(candidates), len(dropped)))
    if not opts.dry_run:
        with open(opts.out, 'w', encoding='utf-8') as f:
            f.write('\n'.join(new) + '\n')
    shutil.rmtree(work, ignore_errors=True)
    return 0


if __name__ == '__main__':
    sys.exit(main())

#!/usr/bin/env python3
"""Prints how many first-commit classes the build compiles, out of how many.

Reads build/left-out.tsv (the same list the pom's copy step reads), lists the part files that the
build takes, fails when one class path is taken from two parts, and, where target/classes exists,
checks that each taken file gave its class. `--left-out` prints the left-out files with reasons.
"""
import os
import re
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PART = re.compile(r'^\d{3}_[a-z]+$')


def glob_to_regex(pattern):
    out = ''
    i = 0
    while i < len(pattern):
        if pattern.startswith('**/', i):
            out += '(?:.*/)?'
            i += 3
        elif pattern.startswith('**', i):
            out += '.*'
            i += 2
        elif pattern[i] == '*':
            out += '[^/]*'
            i += 1
        elif pattern[i] == '?':
            out += '[^/]'
            i += 1
        else:
            out += re.escape(pattern[i])
            i += 1
    return re.compile('^' + out + '$')


def read_left_out():
    rules = []
    with open(os.path.join(ROOT, 'build', 'left-out.tsv'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            path, _, reason = line.partition('\t')
            rules.append((glob_to_regex(path), reason))
    return rules


def part_files(added=False):
    """Yields (folder, path from the root, path in the source folder) of the parts' files, and with
    added=True of the added classes and stand-ins too."""
    folders = [p for p in sorted(os.listdir(ROOT)) if PART.match(p)]
    if added:
        folders += ['', 'stubs']
    for part in folders:
        src = os.path.join(ROOT, part, 'src', 'main', 'java')
        if not os.path.isdir(src):
            continue
        for dirpath, _, names in os.walk(src):
            for name in names:
                if name.endswith('.java'):
                    full = os.path.join(dirpath, name)
                    yield part, os.path.relpath(full, ROOT), os.path.relpath(full, src)


def main():
    rules = read_left_out()
    taken = {}
    left = []
    total = 0
    for part, path, rel in part_files():
        total += 1
        reason = next((r for rx, r in rules if rx.match(path)), None)
        if reason is None:
            taken.setdefault(rel, []).append(part)
        else:
            left.append((path, reason))
    for part, path, rel in part_files(added=True):
        if not PART.match(part) and not any(rx.match(path) for rx, r in rules) and rel in taken:
            taken[rel].append(part or 'src')
    twice = {rel: parts for rel, parts in taken.items() if len(parts) > 1}
    for rel, parts in sorted(twice.items()):
        print('taken from several parts: %s (%s)' % (rel, ', '.join(parts)))
    missing = []
    classes = os.path.join(ROOT, 'target', 'classes')
    if os.path.isdir(classes):
        missing = [rel for rel in taken if not os.path.exists(os.path.join(classes, rel[:-5] + '.class'))]
        for rel in sorted(missing):
            print('taken but no class in target/classes: %s' % rel)
    if '--left-out' in sys.argv:
        for path, reason in sorted(left):
            print('%s\t%s' % (path, reason))
    print('first-commit classes compiled: %d of %d (%d left out)' % (len(taken), total, len(left)))
    return 1 if twice or missing else 0


if __name__ == '__main__':
    sys.exit(main())

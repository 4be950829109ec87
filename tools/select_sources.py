#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): lays out the files that sources.txt lists,
relative to src/main/java, as links under target/app-src, the folder that kotlinc and javac compile.
Parts of the first commit that do not compile yet stay out of the list (README: what is still out).
usage: select_sources.py <project-dir> <list> <out-dir>   (the list: sources.txt, or -Dapp.sources=FILE)"""
import os
import shutil
import sys

project, sources, out = sys.argv[1], sys.argv[2], sys.argv[3]
src = os.path.join(project, "src/main/java")
listed = [l.split("#")[0].strip() for l in open(sources, encoding="utf-8")]
listed = [l for l in listed if l]
missing = [l for l in listed if not os.path.isfile(os.path.join(src, l))]
if missing:
    raise SystemExit(f"[select_sources] {sources} names files that are not in src/main/java: " + ", ".join(missing))
if os.path.isdir(out):
    shutil.rmtree(out)
for rel in listed:
    link = os.path.join(out, rel)
    os.makedirs(os.path.dirname(link), exist_ok=True)
    os.symlink(os.path.join(src, rel), link)
print(f"[select_sources] {len(listed)} files of src/main/java in the build")

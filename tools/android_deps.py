#!/usr/bin/env python3
"""Resolve the Android library graph the way Gradle does (highest version wins) and write it,
flattened, into pom.xml between the markers
    <!-- android-deps:begin -->  and  <!-- android-deps:end -->

Why: Maven's own resolution of androidx POMs breaks in three ways:
  * nearest-wins picks old versions (Gradle picks the highest);
  * androidx POMs pin siblings with hard ranges like [2.9.2], and two of them conflict;
  * some POMs name AAR-only artifacts without <type>aar</type> (Maven then looks for a .jar
    that does not exist), one even has <version>unspecified</version>.
So every artifact of the graph is listed directly, with its right type, and with all its
transitive dependencies excluded.  Run this only when android-deps.txt changes; the build
itself (mvn test) only reads pom.xml.

Input: android-deps.txt, lines  "group:artifact:version [test]"  or  "bom group:artifact:version"
(lines marked "nodeps" are tools/aars_alone.py's).
pom.xml's own direct dependencies (outside the markers) take part in the version choice but are
not repeated.  Main and test class paths are resolved apart; a module on both gets the main one.
Constraints that Gradle publishes as a POM's <dependencyManagement> (androidx group alignment)
are applied.  A version that is not served falls back to the highest served one that was asked
for; a POM whose parent or imported BOM is not served is reported (Maven cannot read it).
POMs are fetched with Maven itself (dependency:resolve on a throw-away POM, else dependency:get)
into the local repository (M2_REPO, default ~/.m2/repository).
org.jetbrains.kotlin:* follows ${kotlin.version}: kotlin-stdlib is pom.xml's, others (e.g.
kotlin-reflect) are written with version ${kotlin.version}.
usage: python3 tools/android_deps.py [project-dir]
"""
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
SKIP_GROUPS = {"org.jetbrains.kotlin"}   # the compiler's own group: versions follow ${kotlin.version}
KOTLIN_STDLIB = {"kotlin-stdlib", "kotlin-stdlib-common", "kotlin-stdlib-jdk7", "kotlin-stdlib-jdk8"}
BEGIN, END = "<!-- android-deps:begin -->", "<!-- android-deps:end -->"


# ---------------------------------------------------------------- versions
def vkey(v):
    """Approximation of Maven's ComparableVersion ordering."""
    qual = {"alpha": 1, "a": 1, "beta": 2, "b": 2, "milestone": 3, "m": 3, "rc": 4, "cr": 4,
            "snapshot": 5, "": 6, "ga": 6, "final": 6, "release": 6, "sp": 7}
    out = []
    for tok in re.findall(r"\d+|[A-Za-z]+", v):
        if tok.isdigit():
            out.append((2, int(tok), ""))
        else:
            t = tok.lower()
            out.append((1, qual.get(t, 0), t) if t in qual else (0, 0, t))
    # a release (no qualifier) sorts after its pre-releases: pad with the "release" marker
    out.append((1, 6, ""))
    return out


def vmax(a, b):
    if a is None:
        return b
    if b is None:
        return a
    return a if vkey(a) >= vkey(b) else b


def parse_spec(spec):
    """'1.2' -> '1.2';  '[1.2]' -> '1.2';  '[1.0,2.0)' -> '1.0' (lower bound)."""
    if spec is None:
        return None
    s = spec.strip()
    if not s or s == "unspecified" or "${" in s:
        return None
    if s[0] in "[(":
        inner = s.strip("[]()")
        parts = [p.strip() for p in inner.split(",")]
        return parts[0] or (parts[1] if len(parts) > 1 else None)
    return s


# ---------------------------------------------------------------- POMs
def pom_path(g, a, v):
    return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"


_unavailable = set()


def fetch(coords):
    missing = sorted({c for c in coords if not os.path.exists(pom_path(*c)) and c not in _unavailable})
    if not missing:
        return

    def get(c):
        r = subprocess.run(["mvn", "-B", "-q", f"-Dmaven.repo.local={REPO}", "dependency:get",
                            f"-Dartifact={c[0]}:{c[1]}:{c[2]}:pom", "-Dtransitive=false"],
                           capture_output=True, text=True)
        return c, r.returncode

    print(f"  fetching {len(missing)} POMs", file=sys.stderr)
    if len(missing) > 3 and batch_fetch(missing):
        return
    with ThreadPoolExecutor(4) as ex:
        for c, rc in ex.map(get, missing):
            if rc != 0:
                _unavailable.add(c)
                print(f"  no POM for {':'.join(c)} (not served?)", file=sys.stderr)


def batch_fetch(coords):
    """Fetch POMs in one Maven run (a throw-away project that depends on them as type pom, with
    every transitive dependency excluded).  Maven names what it could not get: those are taken
    out and the rest tried again; what is still missing at the end is left to one-by-one."""
    import tempfile
    todo = list(coords)
    for _ in range(8):
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       f"</exclusion></exclusions></dependency>" for g, a, v in todo)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                        '<groupId>tmp</groupId><artifactId>fetch-poms</artifactId><version>1</version>'
                        f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
            r = subprocess.run(["mvn", "-B", "-q", f"-Dmaven.repo.local={REPO}", "-f",
                                os.path.join(d, "pom.xml"), "dependency:resolve"], capture_output=True, text=True)
        if r.returncode == 0:
            return True
        named = {tuple(m) for m in re.findall(r"([\w.\-]+):([\w.\-]+):pom:([\w.\-]+)", r.stdout + r.stderr)}
        bad = [c for c in todo if c in named]
        if not bad:
            return False
        todo = [c for c in todo if c not in named]
        if not todo:
            return False
    return False


_poms = {}


class Pom:
    def __init__(self, g, a, v):
        self.g, self.a, self.v = g, a, v
        self.packaging = "jar"
        self.deps = []          # (g, a, version-or-None, scope, optional)
        self.props = {}
        self.mgmt = {}
        self.constraints = []   # own <dependencyManagement>: Gradle publishes its constraints there
        path = pom_path(g, a, v)
        if not os.path.exists(path):
            fetch([(g, a, v)])
        if not os.path.exists(path):
            self.missing = True
            return
        self.missing = False
        self.broken = None      # Maven cannot read a POM whose parent or imported BOM is missing
        root = ET.parse(path).getroot()

        def t(el, name):
            x = el.find(NS + name)
            return x.text.strip() if x is not None and x.text else None

        parent = root.find(NS + "parent")
        if parent is not None:
            pp = load(t(parent, "groupId"), t(parent, "artifactId"), t(parent, "version"))
            if pp.missing:
                self.broken = f"parent {pp.g}:{pp.a}:{pp.v} is not served"
            self.props.update(pp.props)
            self.mgmt.update(pp.mgmt)
            self.props["project.parent.version"] = pp.v
        self.props.update({"project.version": v, "version": v, "pom.version": v,
                           "project.groupId": g, "groupId": g, "project.artifactId": a})
        props = root.find(NS + "properties")
        if props is not None:
            for p in props:
                self.props[p.tag.replace(NS, "")] = (p.text or "").strip()
        self.packaging = t(root, "packaging") or "jar"
        dm = root.find(NS + "dependencyManagement")
        if dm is not None:
            for d in dm.iter(NS + "dependency"):
                if (t(d, "scope") or "") == "import":
                    bom = load(self.i(t(d, "groupId")), self.i(t(d, "artifactId")), self.i(t(d, "version")))
                    if bom.missing:
                        self.broken = f"imported BOM {bom.g}:{bom.a}:{bom.v} is not served"
                    self.mgmt.update(bom.mgmt)
                else:
                    key = (self.i(t(d, "groupId")), self.i(t(d, "artifactId")))
                    self.mgmt[key] = self.i(t(d, "version"))
                    cv = parse_spec(self.mgmt[key])
                    if cv:
                        self.constraints.append((key, cv))
        deps = root.find(NS + "dependencies")
        if deps is not None:
            for d in deps.findall(NS + "dependency"):
                dg, da = self.i(t(d, "groupId")), self.i(t(d, "artifactId"))
                ver = parse_spec(self.i(t(d, "version"))) or parse_spec(self.mgmt.get((dg, da)))
                self.deps.append((dg, da, ver, t(d, "scope") or "compile",
                                  (t(d, "optional") or "false") == "true"))

    def i(self, s):
        if s is None:
            return None
        for _ in range(5):
            n = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s)
            if n == s:
                break
            s = n
        return s

    def kmp_root(self):
        """A Kotlin-multiplatform root whose POM just points at the -android / -jvm artifact."""
        return any(dg == self.g and da in (self.a + "-android", self.a + "-jvm")
                   for dg, da, _, sc, _ in self.deps if sc in ("compile", "runtime"))


def load(g, a, v):
    k = (g, a, v)
    if k not in _poms:
        _poms[k] = Pom(g, a, v)
    return _poms[k]


# ---------------------------------------------------------------- resolution
def walk(roots, floor):
    """One pass: from the roots, expand every GA at floor[GA] (or its first request);
    return requests: GA -> highest version asked for."""
    req, asked, kotlin = {}, {}, set()
    for g, a, v in roots:
        req[(g, a)] = vmax(req.get((g, a)), v)
        asked.setdefault((g, a), set()).add(v)
    seen, todo = set(), list(req)
    while todo:
        fetch([(g, a, vmax(floor.get((g, a)), req[(g, a)])) for g, a in todo if (g, a) not in seen])
        nxt = []
        for ga in todo:
            if ga in seen:
                continue
            seen.add(ga)
            pom = load(ga[0], ga[1], vmax(floor.get(ga), req[ga]))
            for dg, da, dv, scope, opt in pom.deps:
                if opt or scope not in ("compile", "runtime"):
                    continue
                if dg in SKIP_GROUPS:
                    if da not in KOTLIN_STDLIB:   # e.g. kotlin-reflect for moshi-kotlin
                        kotlin.add((dg, da))
                    continue
                if dv is None and (dg, da) not in req and (dg, da) not in floor:
                    print(f"  WARNING: {ga[0]}:{ga[1]} names {dg}:{da} without a version", file=sys.stderr)
                    continue
                old = req.get((dg, da))
                req[(dg, da)] = vmax(old, dv) if dv else (old or floor.get((dg, da)))
                if dv:
                    asked.setdefault((dg, da), set()).add(dv)
                if (dg, da) not in seen:
                    nxt.append((dg, da))
        todo = nxt
    # constraints (Gradle alignment, e.g. all of androidx.lifecycle at one version) apply only
    # to modules that are in the graph anyway
    for ga in seen:
        for cga, cv in load(ga[0], ga[1], vmax(floor.get(ga), req[ga])).constraints:
            if cga in req:
                req[cga] = vmax(req[cga], cv)
                asked.setdefault(cga, set()).add(cv)
    walk.asked, walk.kotlin = asked, kotlin
    return req


def resolve(roots, bom):
    floor = {}
    for _ in range(20):
        req = walk(roots, floor)
        new = {}
        for ga, v in req.items():
            best = vmax(vmax(v, floor.get(ga)), bom.get(ga))
            # a version that the registry does not serve: take the highest asked-for one that it does
            cands = sorted({best} | walk.asked.get(ga, set()), key=vkey, reverse=True)
            fetch([(ga[0], ga[1], c) for c in cands[:1]])
            for c in cands:
                fetch([(ga[0], ga[1], c)])
                if os.path.exists(pom_path(ga[0], ga[1], c)):
                    if c != best:
                        print(f"  {ga[0]}:{ga[1]}: {best} is not served, took {c}", file=sys.stderr)
                    best = c
                    break
            new[ga] = best
        if new == floor:
            return floor
        floor = new
    raise SystemExit("resolution did not converge")


def pom_roots(outside_xml):
    """Direct dependencies that pom.xml declares itself (outside the markers)."""
    root = ET.fromstring(outside_xml)
    props = {p.tag.replace(NS, ""): (p.text or "").strip() for p in root.find(NS + "properties") or []}
    sub = lambda x: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), x or "")
    out = []
    deps = root.find(NS + "dependencies")
    for d in (deps.findall(NS + "dependency") if deps is not None else []):
        g, a = sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId"))
        v = parse_spec(sub(d.findtext(NS + "version")))
        scope = d.findtext(NS + "scope") or "compile"
        if v and g not in SKIP_GROUPS and scope in ("compile", "runtime", "test"):
            out.append(((g, a, v), scope))
    return out


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    project = os.path.dirname(here) if len(sys.argv) < 2 else sys.argv[1]
    pom_file = os.path.join(project, "pom.xml")
    text = open(pom_file).read()
    if BEGIN not in text:
        raise SystemExit(f"{pom_file} has no {BEGIN} ... {END} markers")
    outside = re.sub(re.escape(BEGIN) + ".*?" + re.escape(END), "", text, flags=re.S)
    declared_deps = {(g, a) for (g, a, v), sc in pom_roots(outside)}
    declared = declared_deps | set(re.findall(r"<groupId>\s*([^<\s]+)\s*</groupId>\s*<artifactId>\s*([^<\s]+)\s*</artifactId>", outside))

    roots, test_roots, bom = [], [], {}
    for line in open(os.path.join(project, "android-deps.txt")):
        line = line.split("#")[0].strip()
        if not line:
            continue
        words = line.split()
        if words[0] == "bom":
            g, a, v = words[1].split(":")
            bom.update({k: parse_spec(x) for k, x in load(g, a, v).mgmt.items()})
            continue
        if "nodeps" in words[1:]:   # copied alone by tools/aars_alone.py, outside the resolution
            continue
        g, a, v = words[0].split(":")
        (test_roots if "test" in words[1:] else roots).append((g, a, v))
    pom_main = [c for c, sc in pom_roots(outside) if sc != "test"]
    pom_test = [c for c, sc in pom_roots(outside) if sc == "test"]

    # main and test class paths are resolved apart, as Gradle does; pom.xml's own direct
    # dependencies take part so that shared modules get the highest version asked for
    print("resolving main", file=sys.stderr)
    main_sel = resolve(roots + pom_main, bom)
    main_closure = set(walk(roots, main_sel))
    kotlin_main = walk.kotlin
    print("resolving test", file=sys.stderr)
    test_sel = resolve(roots + test_roots + pom_main + pom_test, bom)
    test_closure = set(walk(roots + test_roots, test_sel))
    kotlin_test = walk.kotlin - kotlin_main

    lines, broken = [], 0
    for (g, a), scope in sorted([(k, "") for k in kotlin_main] + [(k, "<scope>test</scope>") for k in kotlin_test]):
        if (g, a) not in declared_deps:
            lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                         "<version>${kotlin.version}</version>" + scope +
                         "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
                         "</exclusions></dependency>")
    for g, a in sorted(main_closure | test_closure):
        if (g, a) in declared:
            continue
        main = (g, a) in main_closure
        v = main_sel[(g, a)] if main else test_sel[(g, a)]
        pom = load(g, a, v)
        if pom.missing or pom.packaging == "pom" or pom.kmp_root():
            continue
        if main and test_sel.get((g, a)) != v:
            print(f"  note: {g}:{a} kept at {v} (tests alone would take {test_sel.get((g, a))})", file=sys.stderr)
        if pom.broken:
            print(f"  ERROR: Maven cannot read the POM of {g}:{a}:{v}: its {pom.broken}; "
                  f"choose another version of it (or of what pulls it in)", file=sys.stderr)
            broken += 1
        typ = "aar" if pom.packaging == "aar" else "jar"
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{v}</version>" + (f"<type>{typ}</type>" if typ != "jar" else "") +
                     ("" if main else "<scope>test</scope>") +
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
                     "</exclusions></dependency>")
    block = (f"{BEGIN}\n    <!-- generated by tools/android_deps.py from android-deps.txt: "
             f"{len(lines)} artifacts; do not edit by hand -->\n" + "\n".join(lines) + f"\n    {END}")
    text = re.sub(re.escape(BEGIN) + ".*?" + re.escape(END), lambda m: block, text, flags=re.S)
    open(pom_file, "w").write(text)
    print(f"wrote {len(lines)} dependencies into {pom_file}", file=sys.stderr)
    if broken:
        sys.exit(1)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Android build step for the Maven build (run by exec-maven-plugin in generate-sources).

Input : the AARs that maven-dependency-plugin copied to <aars>/main (compile+runtime scope)
        and <aars>/all (every scope); the app's src/main/AndroidManifest.xml, res/ and assets/.
Output: * the classes of every AAR (classes.jar and libs/*.jar) unzipped into target/classes
          (test-only AARs into target/test-classes), so kotlinc, javac and surefire see them;
        * R.java for the app package (aapt) and for every library package (from the library's
          R.txt, with the app's final ids);
        * target/android/resources.ap_ (resources.arsc + compiled XML + manifest + assets);
        * target/test-classes/com/android/tools/test_config.properties for Robolectric.

Debian's aapt (API 29 framework, aapt1) cannot read every library resource as-is (AARs are made
with aapt2 for newer APIs), so library res/ trees are copied with these rewrites; the app's own
resources are used untouched:
  * aapt2-only syntax: <id name="x"/> and <font name="x">..</font> -> <item type="id|font" ..>;
    <macro name="m">v</macro> -> removed, every @macro/m replaced by v;
    <dimen name="x">30%</dimen> -> <item type="dimen" format="fraction" ..>;
    @id/x named before (or without) any @+id/x -> x declared in one generated ids.xml;
    resource folders of types aapt does not know (navigation/) -> left out.
  * newer than API 29: folders with a -v30+ qualifier are left out (they are for API 30+ devices
    and may name API 30+ framework resources; the default folders remain);
    <attr name="android:X" format=".."/> -> format dropped (aapt: "already defined");
    android:X unknown to the API-29 framework (android:lStar, API 31):
      - <attr name="android:X"/> in a declare-styleable -> local attr "android_X", so that
        R.styleable.Foo_android_X still exists (library code reads it) and indexes stay consistent;
      - <item name="android:X">..</item> in styles and android:X="..." attributes are dropped.
  * a library XML file that still does not link (it names a library that is not there, e.g.
    amplify's dev-menu layout and androidx.navigation) is dropped, with a warning.
A library R class lists the symbols of the library's R.txt with the app's ids; a symbol that is
not in the resource table (mostly symbols of the library's own dependencies at older versions)
is kept with the value 0, so that code naming it still links.
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FRAMEWORK_API = 29
# resource directory types that aapt knows (AGP's aapt2 also takes e.g. navigation/)
AAPT_TYPES = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
              "mipmap", "raw", "transition", "values", "xml"}
# the format of a stand-in attribute: nothing sets it (its uses are dropped), so take all
ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction"


def log(msg):
    print(f"[android_res] {msg}", flush=True)


def framework_attrs():
    if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
        raise SystemExit("[android_res] aapt or " + FRAMEWORK + " is missing: run tools/install-android-tools.sh "
                         "(apt-get install aapt android-framework-res)")
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101[0-9a-f]{4} android:attr/(\w+): flags=0x40000000", out))


# ------------------------------------------------------------------ AAR classes
WRITTEN, CLASHES = {}, []   # class file -> AAR it came from; classes found in two AARs
EXTRACTED = {}              # destination folder -> files unzipped there (listed in its marker file)
MARKER = "META-INF/aar-files.txt"


def extract_jar(jar_bytes_or_path, dest, services, modules, origin):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir() or name.upper().startswith("META-INF/MANIFEST.MF") or \
                    re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", name, re.I):
                continue
            if name.startswith("META-INF/services/"):
                services.setdefault(name, []).append(z.read(name))
                continue
            if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                # kotlinc reads every META-INF/*.kotlin_module of a class-path root, whatever
                # its file name: rename on a clash instead of overwriting
                if name in modules:
                    name = f"META-INF/{origin}__{os.path.basename(name)}"
                modules[name] = origin
            if name.endswith(".class"):
                if name in WRITTEN and WRITTEN[name] != origin:
                    CLASHES.append(f"{name} ({WRITTEN[name]}, {origin})")
                WRITTEN[name] = origin
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(z.read(info.filename))
            EXTRACTED.setdefault(dest, set()).add(name)


def extract_classes(aar, dest, services, modules):
    import io
    origin = os.path.splitext(os.path.basename(aar))[0]
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                extract_jar(io.BytesIO(z.read(name)), dest, services, modules, origin)


# ------------------------------------------------------------------ library resources
IDS_SEEN = set()   # every @id/x that library resources name: aapt2 creates ids on the fly, aapt does not
MACRO_RE = re.compile(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", re.S)


def collect_macros(src_res, macros):
    """aapt2 <macro> resources: aapt has none, so their uses (@macro/x) are substituted."""
    for dirpath, _, filenames in os.walk(src_res):
        if os.path.basename(dirpath).startswith("values"):
            for fn in filenames:
                if fn.endswith(".xml"):
                    for name, value in MACRO_RE.findall(open(os.path.join(dirpath, fn), encoding="utf-8").read()):
                        macros[name] = value.strip()


def expand_macros(text, macros):
    for _ in range(5):  # a macro may name another one
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def rewrite_res(src_res, dst_res, known, macros):
    """Copy one library res/ tree, rewriting what aapt (API 29) cannot take."""
    changes = 0
    unknown_seen = set()
    ids_seen = IDS_SEEN

    def unknown(attr):
        if attr not in known:
            unknown_seen.add(attr)
            return True
        return False

    def fix_attr_tag(m):
        tag = m.group(0)
        nm = re.search(r'\bname="android:(\w+)"', tag)
        if not nm:
            return tag
        if unknown(nm.group(1)):
            tag = re.sub(r'\s+format="[^"]*"', "", tag)
            return tag.replace(f'name="android:{nm.group(1)}"', f'name="android_{nm.group(1)}" format="{ANY_FORMAT}"')
        return re.sub(r'\s+format="[^"]*"', "", tag)

    skip = set()
    for d in os.listdir(src_res):
        api = re.search(r"-v(\d+)(-|$)", d)
        if d.split("-")[0] not in AAPT_TYPES:
            log(f"WARNING: {src_res}/{d}: a resource type aapt (API 29) does not know: left out")
            skip.add(d)
        elif api and int(api.group(1)) > FRAMEWORK_API:
            skip.add(d)  # for API 30+ devices only, and may name API 30+ framework resources
    for dirpath, dirnames, filenames in os.walk(src_res):
        rel = os.path.relpath(dirpath, src_res)
        if rel != "." and rel.split(os.sep)[0] in skip:
            continue
        os.makedirs(os.path.join(dst_res, rel), exist_ok=True)
        for fn in filenames:
            src = os.path.join(dirpath, fn)
            dst = os.path.join(dst_res, rel, fn)
            if not fn.endswith(".xml"):
                shutil.copyfile(src, dst)
                continue
            text = open(src, encoding="utf-8").read()
            new = text
            if os.path.basename(dirpath).startswith("values"):
                new = MACRO_RE.sub("", new)
                # aapt2 takes a fraction as a <dimen>, aapt only as a typed item
                new = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>',
                             r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
                # aapt2 shorthands for <item type="..">
                for typ in ("id", "font"):
                    new = re.sub(rf"<{typ}(\s[^>]*?)/>", rf'<item type="{typ}"\1/>', new)
                    new = re.sub(rf"<{typ}(\s[^>]*?)>(.*?)</{typ}>", rf'<item type="{typ}"\1>\2</item>', new, flags=re.S)
                new = re.sub(r"<attr\b[^>]*>", fix_attr_tag, new)
                new = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                             lambda m: "" if unknown(m.group(1)) else m.group(0), new, flags=re.S)
            new = re.sub(r'\s+android:(\w+)="[^"]*"',
                         lambda m: "" if unknown(m.group(1)) else m.group(0), new)
            if "@macro/" in new:
                new = expand_macros(new, macros)
            ids_seen.update(re.findall(r"(?<![\w:+])@id/([\w.]+)", new))
            if new != text:
                changes += 1
            with open(dst, "w", encoding="utf-8") as f:
                f.write(new)
    return changes, unknown_seen


def manifest_package(manifest_xml):
    m = re.search(r'<manifest\b[^>]*\bpackage="([^"]+)"', manifest_xml, re.S)
    return m.group(1) if m else None


# ------------------------------------------------------------------ main
def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--project", required=True)
    ap.add_argument("--aars", required=True)
    ap.add_argument("--build", required=True)
    ap.add_argument("--r-out", required=True)
    args = ap.parse_args()

    project, build = os.path.abspath(args.project), os.path.abspath(args.build)
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    app_res = os.path.join(project, "src/main/res")
    app_assets = os.path.join(project, "src/main/assets")
    out = os.path.join(build, "android")
    classes, test_classes = os.path.join(build, "classes"), os.path.join(build, "test-classes")

    main_aars = sorted(os.listdir(os.path.join(args.aars, "main"))) if os.path.isdir(os.path.join(args.aars, "main")) else []
    all_aars = sorted(os.listdir(os.path.join(args.aars, "all"))) if os.path.isdir(os.path.join(args.aars, "all")) else []
    test_aars = [a for a in all_aars if a not in main_aars]

    # skip all the work when nothing changed since the last run
    h = hashlib.sha256()
    for d in (app_res, app_assets):
        for dp, dn, fns in sorted(os.walk(d)):
            for fn in sorted(fns):
                p = os.path.join(dp, fn)
                h.update(f"{p}:{os.path.getsize(p)}:{os.path.getmtime(p)}".encode())
    for a in all_aars:
        p = os.path.join(args.aars, "all", a)
        h.update(f"{a}:{a in main_aars}:{os.path.getsize(p)}".encode())
    h.update(open(manifest, "rb").read())
    h.update(open(__file__, "rb").read())
    stamp = os.path.join(out, "stamp")
    marker = os.path.join(classes, MARKER)
    if os.path.exists(stamp) and open(stamp).read() == h.hexdigest() and os.path.exists(marker) \
            and os.path.exists(os.path.join(test_classes, "com/android/tools/test_config.properties")):
        log("up to date")
        return

    if os.path.isdir(out):
        shutil.rmtree(out)
    if os.path.isdir(args.r_out):
        shutil.rmtree(args.r_out)
    os.makedirs(out)
    os.makedirs(args.r_out)

    # 1. classes; first remove what an earlier run unzipped (an AAR may have gone or changed)
    for dest in (classes, test_classes):
        old_list = os.path.join(dest, MARKER)
        if os.path.exists(old_list):
            for rel in open(old_list).read().split("\n"):
                if rel and os.path.isfile(os.path.join(dest, rel)):
                    os.remove(os.path.join(dest, rel))
            os.remove(old_list)
    for group, dest in ((main_aars, classes), (test_aars, test_classes)):
        services, modules = {}, {}
        for a in group:
            extract_classes(os.path.join(args.aars, "all", a), dest, services, modules)
        for name, parts in services.items():
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(b"\n".join(p.rstrip(b"\n") for p in parts) + b"\n")
            EXTRACTED.setdefault(dest, set()).add(name)
    if CLASHES:
        log(f"WARNING: {len(CLASHES)} class files are in two AARs, the later one was kept, e.g. " + "; ".join(CLASHES[:3]))
    for dest in (classes, test_classes):
        os.makedirs(os.path.join(dest, "META-INF"), exist_ok=True)
        with open(os.path.join(dest, MARKER), "w") as f:
            f.write("\n".join(sorted(EXTRACTED.get(dest, ()))) + "\n")
    log(f"unzipped the classes of {len(main_aars)} AARs into {classes} and {len(test_aars)} test-only AARs into {test_classes}")

    # 2. library resources
    known = framework_attrs()
    res_dirs, asset_dirs = [], []
    app_package = manifest_package(open(manifest, encoding="utf-8").read())
    unknown_all, macros, raw_res = set(), {}, []
    for a in all_aars:
        name = os.path.splitext(a)[0]
        with zipfile.ZipFile(os.path.join(args.aars, "all", a)) as z:
            names = z.namelist()
            if any(n.startswith("res/") for n in names) or any(n.startswith("assets/") for n in names):
                raw = os.path.join(out, "aar", name)
                z.extractall(raw, [n for n in names if n.startswith(("res/", "assets/"))])
                if os.path.isdir(os.path.join(raw, "res")):
                    collect_macros(os.path.join(raw, "res"), macros)
                    raw_res.append((name, os.path.join(raw, "res")))
                if os.path.isdir(os.path.join(raw, "assets")):
                    asset_dirs.append(os.path.join(raw, "assets"))
    for name, raw in raw_res:
        fixed = os.path.join(out, "res", name)
        changed, unk = rewrite_res(raw, fixed, known, macros)
        unknown_all |= unk
        res_dirs.append(fixed)
    if macros:
        log(f"{len(macros)} aapt2 <macro> resources substituted")
    if IDS_SEEN:
        ids_dir = os.path.join(out, "res", "_referenced-ids")
        os.makedirs(os.path.join(ids_dir, "values"), exist_ok=True)
        with open(os.path.join(ids_dir, "values", "ids.xml"), "w") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in sorted(IDS_SEEN):
                f.write(f'    <item type="id" name="{i}"/>\n')
            f.write("</resources>\n")
        res_dirs.append(ids_dir)
    if unknown_all:
        log("android attributes newer than the API-29 framework, rewritten: " + ", ".join(sorted(unknown_all)))

    # 3. merged manifest: the app's, plus the <activity> declarations of the libraries (e.g.
    #    androidx.compose.ui:ui-test-manifest's ComponentActivity for createComposeRule());
    #    library providers, receivers and services are left out on purpose (no auto-start of
    #    androidx.startup initializers under Robolectric)
    merged_manifest = os.path.join(out, "AndroidManifest.xml")
    app_manifest_text = open(manifest, encoding="utf-8").read()
    app_activities = set(re.findall(r'<activity\b[^>]*?android:name="([^"]+)"', app_manifest_text, re.S))
    extra = []
    for a in all_aars:
        with zipfile.ZipFile(os.path.join(args.aars, "all", a)) as z:
            if "AndroidManifest.xml" not in z.namelist():
                continue
            lib_manifest = z.read("AndroidManifest.xml").decode("utf-8")
        lib_pkg = manifest_package(lib_manifest) or ""
        lib_manifest = lib_manifest.replace("${applicationId}", app_package)
        # a relative class name in a library manifest is relative to the library's package
        lib_manifest = re.sub(r'(<activity\b[^>]*?android:name=")\.', lambda m: m.group(1) + lib_pkg + ".", lib_manifest, flags=re.S)
        for m in re.finditer(r"<activity\b[^>]*/>|<activity\b[^>]*[^/]>.*?</activity>", lib_manifest, re.S):
            block = re.sub(r'\s+tools:\w+="[^"]*"', "", m.group(0))  # the app manifest may lack xmlns:tools
            name = re.search(r'android:name="([^"]+)"', block)
            if name and name.group(1) not in app_activities:
                app_activities.add(name.group(1))
                extra.append(f"        <!-- from {a} -->\n        " + block)
    if extra:
        if "</application>" in app_manifest_text:
            app_manifest_text = app_manifest_text.replace("</application>", "\n".join(extra) + "\n    </application>")
        else:
            app_manifest_text = re.sub(r"<application\b([^>]*?)/>", lambda m: "<application" + m.group(1) + ">\n" + "\n".join(extra) + "\n    </application>", app_manifest_text, flags=re.S)
    with open(merged_manifest, "w", encoding="utf-8") as f:
        f.write(app_manifest_text)

    # 4. aapt: resources apk, the app's R.java and R.txt (all symbols with their final ids)
    symbols_dir = os.path.join(out, "symbols")
    os.makedirs(symbols_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", merged_manifest, "-I", FRAMEWORK, "-J", args.r_out, "-F", os.path.join(out, "resources.ap_"),
           "--output-text-symbols", symbols_dir]
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = [d for d in [app_assets] if os.path.isdir(d)] + asset_dirs
    if len(assets) == 1:
        cmd += ["-A", assets[0]]
    elif assets:  # aapt takes a single -A
        merged = os.path.join(out, "assets")
        for d in assets:
            shutil.copytree(d, merged, dirs_exist_ok=True)
        cmd += ["-A", merged]
    lib_res_root = os.path.join(out, "res") + os.sep
    for attempt in range(10):
        r = subprocess.run(cmd, capture_output=True, text=True)
        if r.returncode == 0:
            break
        # a library file that does not link (it names something of a library that is not on
        # the class path, e.g. amplify's dev-menu layout and androidx.navigation): drop the file
        # and try again; errors in values files or in the app's own resources stop the build
        bad = set(re.findall(r"^(/[^:\n]+\.xml)(?::\d+)?: error", r.stdout + r.stderr, re.M))
        droppable = {f for f in bad if f.startswith(lib_res_root) and
                     not os.path.basename(os.path.dirname(f)).startswith("values")}
        if not bad or droppable != bad:
            sys.stdout.write(r.stdout + r.stderr)
            log("aapt failed: " + " ".join(cmd[:14]) + f" ... ({len(res_dirs)} library -S folders)")
            sys.exit(1)
        for f in sorted(droppable):
            log("WARNING: dropped a library resource that aapt cannot link: " + f[len(lib_res_root):])
            os.remove(f)
    else:
        sys.stdout.write(r.stdout + r.stderr)
        sys.exit(1)

    # 5. one R class per library package, with the symbols of the library's own R.txt and the
    #    ids of the app (what the Android Gradle plugin does; aapt --extra-packages would write
    #    the app's whole R, 1.4 MB, into every package)
    ids = {}
    for line in open(os.path.join(symbols_dir, "R.txt")):
        parts = line.split(None, 3)
        if len(parts) == 4:
            ids[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    per_pkg = {}   # package -> type -> name -> (java type, value); AARs sharing a package are merged
    for a in all_aars:
        with zipfile.ZipFile(os.path.join(args.aars, "all", a)) as z:
            names = z.namelist()
            if "R.txt" not in names or "AndroidManifest.xml" not in names:
                continue
            pkg = manifest_package(z.read("AndroidManifest.xml").decode("utf-8"))
            rtxt = z.read("R.txt").decode("utf-8")
        if not pkg or pkg == app_package:
            continue
        by_type, absent = per_pkg.setdefault(pkg, {}), []
        for line in rtxt.splitlines():
            parts = line.split(None, 3)
            if len(parts) < 3:
                continue
            key = (parts[1], parts[2])
            if key not in ids:
                absent.append(f"{parts[1]}/{parts[2]}")
                if parts[1] != "styleable":
                    # keep the field (id 0: Resources.NotFoundException if ever looked up) so
                    # that library code naming it still links; styleables are left out
                    by_type.setdefault(parts[1], {}).setdefault(parts[2], ("int", "0"))
                continue
            by_type.setdefault(parts[1], {})[parts[2]] = ids[key]
        if absent:
            log(f"note: {len(absent)} symbols of {a}'s R.txt are not in the resource table; {pkg}.R has "
                f"them as 0 (e.g. {', '.join(absent[:3])})")
    n_lib = 0
    for pkg, by_type in sorted(per_pkg.items()):
        if not by_type:
            continue
        path = os.path.join(args.r_out, *pkg.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(f"/* generated by tools/android_res.py from R.txt files of AARs */\npackage {pkg};\n\n"
                    "public final class R {\n")
            for typ in sorted(by_type):
                f.write(f"  public static final class {typ} {{\n")
                for name, (jt, val) in sorted(by_type[typ].items()):
                    f.write(f"    public static final {jt} {name} = {val};\n")
                f.write("  }\n")
            f.write("}\n")
        n_lib += 1
    log(f"aapt: R.java for {app_package} and {n_lib} library packages; {len(res_dirs)} library res/ trees")

    # 6. Robolectric's build-system API
    cfg_dir = os.path.join(test_classes, "com/android/tools")
    os.makedirs(cfg_dir, exist_ok=True)
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={merged_manifest}\n")
        f.write(f"android_resource_apk={os.path.join(out, 'resources.ap_')}\n")
        f.write(f"android_custom_package={app_package}\n")
    with open(stamp, "w") as f:
        f.write(h.hexdigest())


if __name__ == "__main__":
    main()

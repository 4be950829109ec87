#!/usr/bin/env python3
"""Copy the AARs that android-deps.txt marks "nodeps" into <aars>/main and <aars>/all, alone.

Maven cannot take them as dependencies: their POM imports a BOM that is not served, and Maven
(and maven-dependency-plugin 3's copy) reads the POM before it gets the artifact. Maven's
dependency:get of plugin 2.8 with -Dtransitive=false fetches the artifact without reading its
POM's imports; an AAR already in the local repository is not fetched again. What such an AAR
needs is listed in android-deps.txt by hand, at the versions the build already has.
usage: python3 tools/aars_alone.py <project-dir> <aars-dir> <local-repository>
"""
import os
import shutil
import subprocess
import sys


def main():
    project, aars, repo = sys.argv[1:4]
    for line in open(os.path.join(project, "android-deps.txt")):
        words = line.split("#")[0].split()
        if len(words) < 2 or "nodeps" not in words[1:]:
            continue
        g, a, v = words[0].split(":")
        aar = os.path.join(repo, *g.split("."), a, v, f"{a}-{v}.aar")
        if not os.path.exists(aar):
            # run outside the project, so that Maven does not load its pom
            subprocess.run(["mvn", "-B", "-q", "org.apache.maven.plugins:maven-dependency-plugin:2.8:get",
                            f"-Dartifact={g}:{a}:{v}:aar", "-Dtransitive=false", f"-Dmaven.repo.local={repo}"],
                           cwd=aars, check=True)
        for scope in ("main", "all"):
            os.makedirs(os.path.join(aars, scope), exist_ok=True)
            shutil.copy(aar, os.path.join(aars, scope, f"{a}-{v}.aar"))
        print(f"[aars_alone] {g}:{a}:{v} (without its dependencies)")


if __name__ == "__main__":
    main()

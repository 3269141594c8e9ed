#!/usr/bin/env python3
"""Rewrites the compiler's <excludes> in pom.xml to the files that do not compile yet.

Usage (from the project's root, after one `mvn generate-sources` so that target/ has the AAR classes and R):
  tools/update-excludes.py [ROOT]
ROOT (default .) is a checkout to work on. Starting from every Java file of src/main/java and stubs/, it compiles
with javac, an empty source path and the build's class path, drops each file that has an error, and repeats until
the rest compiles. Folders whose files all wait are listed as one pattern.
"""
import os, re, subprocess, sys, tempfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
main = os.path.abspath(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
SRC = ["src/main/java", "stubs"]


def classpath():
    cp = os.path.join(main, "target", "classpath.txt")
    if not os.path.exists(cp):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cp], cwd=main, check=True)
    return open(cp).read().strip()


def r_sources(tmp):
    rdir = os.path.join(tmp, "r")
    os.makedirs(rdir)
    args = ["aapt", "package", "-f", "-m", "-J", rdir, "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
            "-S", os.path.join(root, "src/main/res")]
    pkgs = ["com.lanvino.common"]
    unpacked = os.path.join(main, "target", "aar-unpacked")
    for name in sorted(os.listdir(unpacked)):
        res = os.path.join(unpacked, name, "res")
        if os.path.isdir(res) and os.listdir(res):
            args += ["-S", res]
            m = re.search(r'package="([^"]+)"', open(os.path.join(unpacked, name, "AndroidManifest.xml")).read())
            if m:
                pkgs.append(m.group(1))
    args += ["--auto-add-overlay", "--extra-packages", ":".join(pkgs), "-I",
             "/usr/share/android-framework-res/framework-res.apk"]
    subprocess.run(args, check=True, stdout=subprocess.DEVNULL)
    return [os.path.join(d, f) for d, _, fs in os.walk(rdir) for f in fs if f.endswith(".java")]


def main_():
    files = {}
    for s in SRC:
        base = os.path.join(root, s)
        for d, _, fs in os.walk(base):
            for f in fs:
                if f.endswith(".java"):
                    files[os.path.join(d, f)] = os.path.relpath(os.path.join(d, f), base)
    cp = classpath() + ":" + os.path.join(main, "target", "aar-classes")
    tmp = tempfile.mkdtemp()
    rsrc = r_sources(tmp)
    empty = os.path.join(tmp, "empty")
    os.makedirs(empty)
    included = set(files)
    while True:
        out = os.path.join(tmp, "out")
        subprocess.run(["rm", "-rf", out])
        os.makedirs(out)
        argf = os.path.join(tmp, "args")
        with open(argf, "w") as f:
            f.write("\n".join(sorted(included) + rsrc))
        p = subprocess.run(["javac", "-proc:none", "-nowarn", "-source", "8", "-target", "8", "-encoding", "UTF-8",
                            "-XDshould-stop.ifError=FLOW", "-Xmaxerrs", "1000000", "-d", out, "-cp", cp,
                            "-sourcepath", empty, "@" + argf], capture_output=True, text=True)
        bad = {m.group(1) for m in re.finditer(r"^(/\S+\.java):\d+: error", p.stderr, re.M)} & included
        print("compiled %d files, %d with errors" % (len(included), len(bad)), file=sys.stderr)
        if p.returncode == 0 or not bad:
            if p.returncode != 0:
                print(p.stderr[-3000:], file=sys.stderr)
                sys.exit(1)
            break
        included -= bad
    excluded = {files[f] for f in files if f not in included}
    alld = {}
    for f in files.values():
        alld.setdefault(os.path.dirname(f), []).append(f)
    lines = []
    for d in sorted(alld):
        ex = [f for f in alld[d] if f in excluded]
        if ex and len(ex) == len(alld[d]):
            lines.append(d + "/*.java")
        else:
            lines += sorted(ex)
    pom = os.path.join(root, "pom.xml")
    text = open(pom).read()
    body = "".join("            <exclude>%s</exclude>\n" % l for l in lines)
    text = re.sub(r"(<excludes>\n)(.*?)(\s*</excludes>)", lambda m: m.group(1) + body.rstrip("\n") + m.group(3),
                  text, flags=re.S)
    open(pom, "w").write(text)
    print("%d files compile, %d wait (%d lines)" % (len(included), len(excluded), len(lines)), file=sys.stderr)


main_()

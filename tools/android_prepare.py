#!/usr/bin/env python3
"""Prepares the Android side of the Maven build (generate-sources phase).

1. Unpacks the classes of every AAR that Maven copied to target/aar/{main,test} into
   target/classes (main) and target/test-classes (test only), never over a file already there,
   so the project's own compiled classes win over library classes of the same name.
2. Copies each library's res/ with the text fixes that Debian's aapt (v1) needs, and runs
   `aapt package` over the app's and the libraries' resources: R.java for the app and every
   library package (target/generated-sources/r) and the binary resource apk (target/resources.ap_).
3. Writes Robolectric's test_config.properties onto the test class path.

Usage: android_prepare.py <basedir> <target dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE, TARGET = sys.argv[1], sys.argv[2]
PACKAGE = "com.norvetro.app"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar_file, zipfile.ZipFile(jar_file) as jar:
                    for entry in jar.infolist():
                        if entry.is_dir() or entry.filename in ("META-INF/MANIFEST.MF", "module-info.class") \
                                or entry.filename.endswith("/module-info.class"):
                            continue
                        out = os.path.join(dest, entry.filename)
                        if os.path.exists(out):
                            continue
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with jar.open(entry) as src, open(out, "wb") as dst:
                            shutil.copyfileobj(src, dst)


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def dedupe(match):
        seen = set()

        def one(attr):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)
        return re.sub(r"<attr\s+name=\"[^\"]+\"[^>]*/>", one, match.group(0))
    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe, text, flags=re.S)


def library_res(aar, dest):
    """Extracts res/ (fixed for aapt v1) and returns the library's package, or None without res."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if not names:
            return None
        for name in names:
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if name.split("/")[1].startswith("values"):
                    text = fix_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    return package


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, test_classes)

    stamp_file = os.path.join(TARGET, "android-res.stamp")
    inputs = [os.path.join(BASE, "src", "main", "AndroidManifest.xml")] + main_aars
    for root, _, files in os.walk(os.path.join(BASE, "src", "main", "res")):
        inputs += [os.path.join(root, f) for f in files]
    stamp = "\n".join("%s %d" % (f, os.stat(f).st_mtime_ns) for f in sorted(inputs))
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp \
            and os.path.exists(os.path.join(TARGET, "resources.ap_")):
        return
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in main_aars:
        dest = os.path.join(res_root, os.path.basename(aar)[:-4])
        package = library_res(aar, dest)
        if package and package != PACKAGE:
            res_dirs.append(os.path.join(dest, "res"))
            packages.append(package)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    assets = os.path.join(BASE, "src", "main", "assets")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", os.path.join(TARGET, "sdk", "android-link.jar"),
                "--extra-packages", ":".join(sorted(set(packages))),
                "-J", r_dir, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % PACKAGE)
    os.makedirs(os.path.join(TARGET, "tmp"), exist_ok=True)
    with open(stamp_file, "w") as f:
        f.write(stamp)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Compiles the app's resources with Debian's aapt, together with every AAR's resources.

Run by the app module (generate-sources). It unpacks the AARs that the libs module copied,
patches the few resource files that aapt 10 cannot read, runs aapt to write R.java for the app
and every library package plus target/resources.ap_, and writes the test_config.properties that
Robolectric reads to find the manifest and the resource apk.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

app = os.path.abspath(sys.argv[1])          # the app module folder
src = os.path.abspath(sys.argv[2])          # the folder holding AndroidManifest.xml and res/
aars = os.path.abspath(sys.argv[3])         # the folder of copied .aar files
target = os.path.join(app, "target")
unpacked = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)

ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ANDROID_ATTR_FORMAT = re.compile(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")')
ANDROID_ATTR_FORMAT2 = re.compile(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"')
ID_REF = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')

res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(os.path.join(aars, name)) as z:
        z.extractall(out)
    res = os.path.join(out, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        continue
    ids = set()
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
            new = ANDROID_ATTR_FORMAT.sub(r'\1\2', new)
            new = ANDROID_ATTR_FORMAT2.sub(r'\1', new)
            if "androidx.core.core-" in name:
                new = new.replace('<attr name="android:lStar"/>', "")
            ids.update(ID_REF.findall(new))
            if new != text:
                open(p, "w", encoding="utf-8").write(new)
    if "material" in name:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "zz_aapt_ids.xml"), "w") as f:
            f.write("<resources>\n" + "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")
    rtxt = os.path.join(out, "R.txt")
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and package not in packages:
        packages.append(package)
    res_dirs.append((name, res))

# The app first, then material, appcompat-resources and appcompat, then the rest: first match wins.
def rank(item):
    n = item[0]
    for i, key in enumerate(["com.google.android.material.", "appcompat-resources", "androidx.appcompat.appcompat-"]):
        if key in n:
            return i
    return 9
res_dirs.sort(key=rank)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(src, "AndroidManifest.xml"), "-S", os.path.join(src, "res")]
for _, res in res_dirs:
    cmd += ["-S", res]
assets = os.path.join(src, "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
        "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

# core reads ColorStateListItem_android_lStar, whose attr aapt could not take: point it at lStar.
for root, _, files in os.walk(gen):
    for f in files:
        if f != "R.java":
            continue
        p = os.path.join(root, f)
        text = open(p, encoding="utf-8").read()
        m = re.search(r"public static final int ColorStateListItem_lStar=(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar=%s;" % m.group(1))
            open(p, "w", encoding="utf-8").write(text)

conf = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(conf, exist_ok=True)
with open(os.path.join(conf, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(src, "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=pl.draterel.store_logger\n")

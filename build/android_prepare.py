#!/usr/bin/env python3
"""Build step that Maven runs before compiling (exec-maven-plugin, generate-sources).

Fetches the Android libraries of android-deps.txt without their own dependencies, puts their classes
on the classpath (target/classes, test ones in target/test-classes), filters their resources for
Debian's aapt (framework-res.apk is API 29), makes R for the app and every library package and the
resource APK, and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_PACKAGE = "br.com.cyvirel.radioguacu.app"
DONE = os.path.join(WORK, "libraries.done")


def run(*args):
    return subprocess.run(args, check=True, capture_output=True, text=True).stdout


def framework_attributes():
    dump = run("aapt", "dump", "resources", FRAMEWORK)
    return set(re.findall(r"android:attr/(\w+):", dump))


def read_deps():
    with open(os.path.join(ROOT, "android-deps.txt")) as f:
        return [line.split() for line in f if line.strip() and not line.startswith("#")]


def fetch(deps):
    """Copies every listed artifact, each without its dependencies, into target/android/libs."""
    entries = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
        f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v, t in (coordinates.split(":") for _, coordinates in deps))
    pom = os.path.join(WORK, "pom.xml")
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId>"
                f"<version>1</version><packaging>pom</packaging><dependencies>{entries}</dependencies></project>")
    subprocess.run(["mvn", "-B", "-q", "-f", pom, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
                    "-Dmaven.repo.local=" + sys.argv[1], "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + os.path.join(WORK, "libs")], check=True)


def extract_classes(jar, destination):
    with zipfile.ZipFile(jar) as archive:
        for name in archive.namelist():
            if not name.endswith("/") and name != "module-info.class" and not name.startswith("META-INF/versions/"):
                archive.extract(name, destination)


def filter_resources(source, destination, attributes):
    """Copies one library's res folder in the form that Debian's aapt (API 29) reads."""
    known = lambda match: match.group(0) if match.group(1) in attributes else ""
    for folder in os.listdir(source):
        if any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:]):
            continue
        os.makedirs(os.path.join(destination, folder))
        for name in os.listdir(os.path.join(source, folder)):
            path = os.path.join(source, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(destination, folder))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = re.sub(r'<(\w+) name="android:(\w+)"[^>]*?(?:/>|>.*?</\1>)',
                              lambda m: m.group(0) if m.group(2) in attributes else "", text, flags=re.S)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            else:
                text = re.sub(r'\s+android:(\w+)="[^"]*"', known, text)
            with open(os.path.join(destination, folder, name), "w", encoding="utf-8") as f:
                f.write(text)


def prepare_libraries(attributes):
    """Returns the library packages, their filtered res folders and their R.txt files."""
    deps = read_deps()
    if not os.path.exists(DONE):
        shutil.rmtree(WORK, ignore_errors=True)
        os.makedirs(WORK)
        fetch(deps)
        for scope, coordinates in deps:
            group, artifact, version, kind = coordinates.split(":")
            library = os.path.join(WORK, "libs", f"{group}.{artifact}-{version}.{kind}")
            classes = os.path.join(TARGET, "classes" if scope == "main" else "test-classes")
            if kind == "jar":
                extract_classes(library, classes)
                continue
            unpacked = os.path.join(WORK, "aar", f"{group}.{artifact}")
            with zipfile.ZipFile(library) as archive:
                archive.extractall(unpacked)
            for jar in [os.path.join(unpacked, "classes.jar")] + glob.glob(os.path.join(unpacked, "libs", "*.jar")):
                if os.path.exists(jar):
                    extract_classes(jar, classes)
            if os.path.isdir(os.path.join(unpacked, "res")):
                filter_resources(os.path.join(unpacked, "res"), os.path.join(WORK, "res", os.path.basename(unpacked)), attributes)
        open(DONE, "w").close()
    packages, res, r_texts = [], [], []
    for unpacked in sorted(glob.glob(os.path.join(WORK, "aar", "*"))):
        with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        filtered = os.path.join(WORK, "res", os.path.basename(unpacked))
        if os.path.isdir(filtered):
            res.append(filtered)
        if os.path.exists(os.path.join(unpacked, "R.txt")):
            r_texts.append(os.path.join(unpacked, "R.txt"))
    return packages, res, r_texts


def restore_dropped_attributes(gen, r_texts, attributes):
    """Puts the framework attributes that API 29 lacks (android:lStar) back into the styleable arrays
    of the generated R.java files, as each library's R.txt has them, so that their index fields exist."""
    missing = {}
    for r_text in r_texts:
        with open(r_text) as f:
            text = f.read()
        arrays = {name: [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", values)]
                  for name, values in re.findall(r"int\[\] styleable (\w+) \{([^}]*)\}", text)}
        for name, attribute, index in re.findall(r"int styleable (\w+?)_android_(\w+) (\d+)", text):
            if name in arrays and attribute not in attributes:
                missing.setdefault(name, {})[f"{name}_android_{attribute}"] = arrays[name][int(index)]
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(java) as f:
            text = f.read()
        for name, fields in missing.items():
            array = re.search(r"int\[\] %s = \{([^}]*)\};" % name, text)
            if not array or all(f" {field} = " in text for field in fields):
                continue
            old = [int(v, 16) for v in re.findall(r"0x[0-9a-f]+", array.group(1))]
            new = sorted(set(old) | set(fields.values()))
            text = text.replace(array.group(0), "int[] %s = {%s};" % (name, ", ".join("0x%08x" % v for v in new)))
            text = re.sub(r"int (%s_\w+) = (\d+);" % name,
                          lambda m: "int %s = %d;" % (m.group(1), new.index(old[int(m.group(2))])), text)
            extra = "".join("        public static final int %s = %d;\n" % (field, new.index(value))
                            for field, value in fields.items() if f" {field} = " not in text)
            text = re.sub(r"(int\[\] %s = \{[^}]*\};\n)" % name, lambda m: m.group(1) + extra, text)
        with open(java, "w") as f:
            f.write(text)


def main():
    attributes = framework_attributes()
    packages, res, r_texts = prepare_libraries(attributes)
    gen = os.path.join(WORK, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(WORK, "assets"), exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen,
               "-F", os.path.join(WORK, "resources.ap_"), "--extra-packages", ":".join(sorted(set(packages))),
               "-S", os.path.join(ROOT, "src/main/res")]
    for folder in res:
        command += ["-S", folder]
    run(*command)
    restore_dropped_attributes(gen, r_texts, attributes)
    run("javac", "--release", "17", "-nowarn", "-d", os.path.join(TARGET, "classes"),
        *glob.glob(os.path.join(gen, "**", "R.java"), recursive=True))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={WORK}/resources.ap_\n"
                f"android_merged_assets={WORK}/assets\nandroid_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()

#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/{main,test} into something a plain
# Maven/javac/Robolectric build can use:
#   * each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes
#     (compile-scope AARs) or target/test-classes (test-scope AARs, e.g.
#     androidx.test:monitor), because Maven puts no AAR on any class path;
#   * Debian's aapt merges the app's res/ with every AAR's res/ and writes
#       - R.java for the app package and, via --extra-packages, for every
#         library package (same merged ids),
#       - a binary resource APK (resources.arsc + compiled XML) for Robolectric;
#   * com/android/tools/test_config.properties tells Robolectric where the
#     manifest and resource APK are (binary-resources mode);
#   * gcc builds the stand-in for the native `keys` library (stubs/keys/keys.c)
#     into <build-dir>/native for this machine.
# Usage: android-prepare.sh <basedir> <build-dir> <java-home>
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
BUILD=${2:?build dir}
mkdir -p "$BUILD"
BUILD=$(cd "$BUILD" && pwd)
JAVA_HOME_DIR=${3:?java home}

FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"

AAR_MAIN="$BUILD/aar/main"
AAR_TEST="$BUILD/aar/test"
GEN_R="$BUILD/generated-sources/r"
OUT="$BUILD/android"
TEST_RES="$BUILD/generated-test-resources/robolectric"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

# 0. explode each copied AAR (<groupId>.<artifactId>.aar) into a folder of the same name
explode() { # <dir holding *.aar>
  local root=$1 a x
  [ -d "$root" ] || return 0
  for a in "$root"/*.aar; do
    [ -f "$a" ] || continue
    x=${a%.aar}
    if [ ! -d "$x" ] || [ "$a" -nt "$x" ]; then
      rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$a" -d "$x"
    fi
  done
}
explode "$AAR_MAIN"
explode "$AAR_TEST"

# 1. classes of every AAR onto the class path
unpack_classes() { # <aar-root> <dest>
  local root=$1 dest=$2 d j
  [ -d "$root" ] || return 0
  mkdir -p "$dest"
  for d in "$root"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -o -q "$j" -d "$dest"   # -o overwrite, -q quiet
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"   # the inner jars' manifests are not wanted
}
unpack_classes "$AAR_MAIN" "$BUILD/classes"
unpack_classes "$AAR_TEST" "$BUILD/test-classes"

# 2. resources: app res first (highest priority), then every library's res as overlay
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=()
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")
pkgs=()
for d in "$AAR_MAIN"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "${d%/}/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")

rm -rf "$GEN_R" && mkdir -p "$GEN_R" "$OUT"
"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN_R" \
  -F "$OUT/resources.ap_"

# 3. Robolectric's build-system config (read from the test class path). Robolectric 4.18.1's
#    DefaultManifestFactory reads only these three keys; assets travel inside the APK (-A above).
mkdir -p "$TEST_RES/com/android/tools"
cat > "$TEST_RES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS

echo "android-prepare: $(ls -d "$AAR_MAIN"/*/ | wc -l) AARs, R for $APP_PKG + ${#pkgs[@]} library packages, $OUT/resources.ap_"

# 4. the native `keys` stand-in that LiveMapService loads
mkdir -p "$BUILD/native"
gcc -shared -fPIC -O2 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o "$BUILD/native/libkeys.so" "$BASEDIR/stubs/keys/keys.c"

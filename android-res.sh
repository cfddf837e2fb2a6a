#!/usr/bin/env bash
# Turns unpacked AARs (target/aars/{main,test}/<artifact>/) into class-path entries and
# compiles app + library resources with Debian's aapt (v1) into R.java + resources.ap_.
set -euo pipefail
BASE=$1; TARGET=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK" >&2; exit 1; }
OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/assets" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# 0. unzip each copied .aar (plexus-archiver has no 'aar' unarchiver) into aars/<scope>/<name>/
for aar in "$TARGET"/aars/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
done

# aapt v1 predates the <id name=".."/> shorthand of newer AARs: rewrite to <item type="id" .../>
find "$TARGET"/aars/main -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# aapt v1 rejects a format on a framework attr inside a styleable (constraintlayout 2.x does that)
find "$TARGET"/aars/main -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' {} +

# androidx.core >= 1.7 declares android:lStar (API 31) in a styleable; Debian's framework-res is API 29.
# Drop the declaration here, alias the R field afterwards (core's classes read ColorStateListItem_android_lStar).
find "$TARGET"/aars/main -path '*/res/values*' -name '*.xml' -exec \
  sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# 1. AAR classes: main AARs into target/classes, test-only AARs into target/test-classes
for dir in main classes-only test; do
  dest=$TARGET/classes; [ $dir = test ] && dest=$TARGET/test-classes
  for jar in "$TARGET"/aars/$dir/*/classes.jar "$TARGET"/aars/$dir/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done
done

# 2. resources: app res first (wins), then every AAR res dir as overlay
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=(com.garnevik.backcountrynavigator.library)
for aar in "$TARGET"/aars/main/*/; do
  [ -d "$aar/res" ] && RES_ARGS+=(-S "$aar/res")
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$OUT/assets/"
  # a library needs its own R class when its R.txt lists symbols
  if [ -s "$aar/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
# give every R that has ColorStateListItem_lStar the android_lStar alias core's bytecode expects
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i \
    's#^\([[:space:]]*\)public static final int ColorStateListItem_lStar\(.*\)$#&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;#' "$r"
done
echo "android-res: $(ls "$GEN" -R | grep -c 'R.java') R.java files, $(du -h "$OUT/resources.ap_" | cut -f1) resources.ap_"

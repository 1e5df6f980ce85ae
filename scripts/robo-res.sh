#!/bin/sh
# Build the binary-resources APK that Robolectric runs the app with, using Debian's aapt (API 29
# framework-res): the app's res/ over every exploded AAR's res/, and R.java for each library package.
# The app's own R is the committed src/main/java/com/example/R.java (res/values/public.xml pins its ids).
# usage: robo-res.sh <project basedir> <test manifest> <test-classes dir> <generated R dir>
set -e
B=$1; MANIFEST=$2; TESTCLASSES=$3; GEN=$4
T=$B/target; OUT=$T/robo; EXPL=$T/aars/exploded
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/res" "$GEN"
RES_ARGS=""; PKGS=""
for d in "$EXPL"/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="$PKGS:$pkg";; esac
  [ -d "$d/res" ] || continue
  [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$OUT/res/$n"
  RES_ARGS="$RES_ARGS -S $OUT/res/$n"
done
PKGS=${PKGS#:}
# API 29 framework-res lacks attributes newer than Q: drop them from library resources.
grep -rlE 'android:lStar' "$OUT/res" | xargs -r sed -i -E -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"[^>]*\/>/d'
# aapt (v1) does not know the short <id name="x"/> form that aapt2-era libraries use.
grep -rl '<id ' "$OUT/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" -S "$B/src/main/res" $RES_ARGS \
  --extra-packages "$PKGS" -J "$GEN" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { cat "$OUT/aapt.log" >&2; exit 1; }
# androidx.core code reads R.styleable.ColorStateListItem_android_lStar (removed above): alias it to the
# app-namespace lStar index so that field exists (else NoSuchFieldError when a ColorStateList is inflated).
grep -rl '_lStar = ' "$GEN" | xargs -r sed -i -E 's/^(\s*)public static final int ([A-Za-z_]+)_lStar = ([0-9]+);/&\n\1public static final int \2_android_lStar = \3;/'
rm -f "$GEN/com/example/R.java"
mkdir -p "$TESTCLASSES/com/android/tools"
cat > "$TESTCLASSES/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
P
echo "robo-res: $(echo $RES_ARGS | wc -w | awk '{print $1/2}') res dirs, R for $(echo $PKGS | tr ':' '\n' | wc -l) packages -> $OUT/resources.ap_"

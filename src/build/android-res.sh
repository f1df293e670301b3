#!/usr/bin/env bash
# Stand-in for AGP: AAR classes -> target/classes, resources of all AARs + Capacitor -> one apk
# (aapt2), R.java for the app and every library package, Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"; TARGET="$2"; CAP="$3"
FRAMEWORK="${ANDROID_FRAMEWORK_APK:-/usr/share/android-framework-res/framework-res.apk}"
AARS="$TARGET/aars"; OUT="$TARGET/android"; RJAVA="$TARGET/generated-sources/android-r"
mkdir -p "$OUT/flat" "$RJAVA" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
stamp="$OUT/.stamp"
# unzip each copied .aar into target/aars/<group.artifact-version>/
for a in "$TARGET"/aar-files/*.aar; do
  d="$AARS/$(basename "$a" .aar)"
  if [[ ! -d "$d" || "$a" -nt "$d" ]]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"; fi
done
if [[ -f "$stamp" && -z "$(find "$AARS" "$CAP/src/main/res" "$BASE/src/main" "$BASE/src/build" -newer "$stamp" -print -quit)" ]]; then
  echo "android-res: up to date"; exit 0
fi
pkgs=()
flats=()
for d in "$AARS"/*/; do
  name="$(basename "$d")"
  [[ -f "$d/classes.jar" ]] && unzip -o -q "$d/classes.jar" -x 'META-INF/*' -d "$TARGET/classes" 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [[ -f "$j" ]] && unzip -o -q "$j" -x 'META-INF/*' -d "$TARGET/classes" 2>/dev/null || true; done
  pkg="$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)"
  if [[ -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$name.zip"
    flats+=(-R "$OUT/flat/$name.zip")
  fi
  # an R class for every library whose code may reference one (own res, or R.txt of old AARs)
  if [[ -n "$pkg" && ( -s "$d/R.txt" || -d "$d/res" ) ]]; then pkgs+=("$pkg"); fi
done
aapt2 compile --dir "$CAP/src/main/res" -o "$OUT/flat/capacitor.zip"
flats+=(-R "$OUT/flat/capacitor.zip")
pkgs+=(com.getcapacitor.android)
if [[ -d "$BASE/src/main/res" ]]; then aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"; flats+=(-R "$OUT/flat/app.zip"); fi
# assets: Capacitor's native-bridge.js + the app's own
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
cp -r "$CAP/src/main/assets/." "$OUT/assets/"
[[ -d "$BASE/src/main/assets" ]] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"
# framework-res.apk in Debian is API 29: add a one-attribute stub "android" package for
# android:attr/lStar (API 31) that androidx.core >= 1.7 declares in ColorStateListItem.
aapt package -f -x -M "$BASE/src/build/framework-stub/AndroidManifest.xml" -S "$BASE/src/build/framework-stub/res" -F "$OUT/framework-stub.apk"
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm -rf "$RJAVA"; mkdir -p "$RJAVA"
aapt2 link -o "$OUT/resources.apk" -I "$FRAMEWORK" -I "$OUT/framework-stub.apk" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${flats[@]}" -A "$OUT/assets" --java "$RJAVA" --extra-packages "$extra" \
  --min-sdk-version 22 --target-sdk-version 34 --no-version-vectors
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.apk
android_custom_package=cloud.obnotec.pos
PROPS
touch "$stamp"
echo "android-res: linked $(echo "$extra" | tr ':' '\n' | wc -l) packages into $OUT/resources.apk"

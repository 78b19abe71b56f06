#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): lays the listed sources under target/src, unpacks the AARs'
# classes, runs Debian's aapt over the app's and the libraries' res, and writes the config that
# Robolectric reads to find the app's resources and manifest.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# 1. The sources on build/sources/*.txt (one path a line, '#' starts a comment), linked under target/src.
rm -rf "$T/src" && mkdir -p "$T/src"
cat build/sources/*.txt | grep -v '^\s*#' | grep . | sort -u | while read -r f; do
  mkdir -p "$T/src/$(dirname "$f")"
  ln -s "$PWD/$f" "$T/src/$f"
done

# 2. The AARs: classes.jar (and libs/*.jar) into target/classes, or target/test-classes for the test
#    ones; res/ and the package name of each main AAR kept for aapt.
# Classes of an earlier build go first: a stale class beside its changed source confuses kotlinc.
rm -rf "$T/classes" "$T/test-classes"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/unpacked"
unpack() { # aar, classes dir
  local d="$T/aar/unpacked/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' -d "$2" 2>/dev/null || [ $? = 11 ]; }
  done
  true
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# 3. aapt over the app's res and each main AAR's res (fixed up for Debian's aapt), writing
#    target/resources.ap_ and the libraries' R classes. The R classes that the sources hold stay.
R="$T/generated-sources/r"; LIBRES="$T/aar/res"
rm -rf "$R" "$LIBRES" && mkdir -p "$R" "$LIBRES"
own=$(cat build/sources/*.txt | grep '/R\.java$' | xargs -r sed -n 's/^package \(.*\);/\1/p' | sort -u)
pkgs=(); sargs=()
for a in "$T"/aar/main/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/unpacked/$n"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && ! grep -qx "$p" <<<"$own" && pkgs+=("$p")
  case "$n" in constraintlayout-*) continue ;; esac # its values.xml repeats android:translationX/Y/Z
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$LIBRES/$n"
    find "$LIBRES/$n" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' \
      -e 's/ android:lStar="[^"]*"//g' {} +
    sargs+=(-S "$LIBRES/$n")
  fi
done
# The navi SDK stand-in's res (stubs/baidu-navi), whose R the SDK sources read as com.baidu.navisdk.embed.R.
sargs+=(-S stubs/baidu-navi/res); pkgs+=(com.baidu.navisdk.embed)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${sargs[@]}" "${assets[@]}" -I "$FW" -J "$R" --extra-packages "$extra" \
  -F "$T/resources.ap_"
for p in $own; do rm -f "$R/${p//.//}/R.java"; done

# 4. Where Robolectric finds the app.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.galnevia.app
EOF

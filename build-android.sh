#!/usr/bin/env bash
# Android build steps Maven cannot do by itself (called by the pom in generate-sources):
# unpack the aar dependencies onto the class path, make R and the resource apk with Debian's
# aapt, write Robolectric's test_config.properties and build the JNI stand-in library.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

unpack() { # $1 aar folder, $2 classes folder; prints "res-dir package" for each aar
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    # the old support library's resources clash with androidx's; its classes need none of them
    case "$(basename "$d")" in com.android.support.*|android.arch.*) continue ;; esac
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      echo "$d/res $pkg"
    fi
  done
}

RES=() PKGS=()
while read -r res pkg; do RES+=(-S "$res"); PKGS+=("$pkg"); done < <(unpack "$T/aar" "$T/classes")
unpack "$T/aar-test" "$T/test-classes" > /dev/null

extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=tw.gov.ntpc.imc.icare
PROPS

if ls stubs/native/*.c > /dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libauOximeter.so" stubs/native/*.c
fi

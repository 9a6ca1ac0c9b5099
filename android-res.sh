#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every
# AAR into target/aar. Puts each AAR's classes.jar (and libs/*.jar) onto target/classes
# (androidx.test.* onto target/test-classes), compiles app + library res with aapt1 into
# target/resources.ap_ plus R.java for the app and each library package, and writes the
# com/android/tools/test_config.properties that Robolectric reads from the test class path.
set -eu
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target; X=$T/aar-x; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes/com/android/tools
uz() { unzip -q -o "$@" 2>/dev/null || [ $? -eq 11 ]; }   # 11: a named or excluded entry is absent
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
S=""; PKGS=""
for aar in $T/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  uz "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml R.txt 'res/*' -d "$d"
  case "$d" in */androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then uz "$j" -x 'META-INF/*' -d "$out"; fi; done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then PKGS="$PKGS $(pkg "$d/AndroidManifest.xml")"; fi
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
A=""; if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I "$FW" --extra-packages "$PKGS" -J "$GEN" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
EOP

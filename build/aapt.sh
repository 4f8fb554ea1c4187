#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the .aar dependencies, puts their classes
# on the class path (target/classes), makes R for the app and each library package with aapt,
# copies the hosts file and writes Robolectric's test_config.properties. Argument: framework-res.apk.
set -euo pipefail
root=$(pwd)
t=$root/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$t/gen" -F "$t/resources.ap_"
# The app keeps its own Manifest.java; aapt writes one per package for the <permission>.
find "$t/gen" -name Manifest.java -delete
# The JVM's hosts file (jdk.net.hosts.file): a copy of stubs/hosts that a run may edit.
cp stubs/hosts "$t/hosts"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.meldano.meldano_android
PROPS

#!/bin/bash
# Puts the classes of each unpacked AAR on the class path and runs Debian's aapt over the app's
# resources and the AARs' ones: R for the app and each library package, the resources apk, and the
# test_config.properties through which Robolectric finds them.
set -e
T=$PWD/target
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=""
for f in "$T"/aars/*.aar; do
  a=${f%.aar}
  [ -d "$a" ] || unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$T/classes"
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    res+=(-S "$a/res")
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "${pkgs#:}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mitenix.asking
EOT

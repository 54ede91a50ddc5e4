#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that
# dependency:copy-dependencies left in target/aars, puts their classes on the class path,
# links the app's and the AARs' resources with Debian's aapt, and writes the config through
# which Robolectric finds the resources apk, the manifest and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=() pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; mkdir -p "$d"
  unzip -qqo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" || [ $? = 11 ]
  if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d $T/classes || [ $? = 11 ]; fi
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
    { grep -rl '<id name=\|android:lStar' "$d/res" || true; } | xargs -r sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I $FW -J $T/generated-sources/aapt \
  --extra-packages "$extra" -F $T/resources.ap_
# The app's own R.java, with its fixed ids, is in src/main/java.
rm -f $T/generated-sources/aapt/com/welmetro/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welmetro.app
PROPS

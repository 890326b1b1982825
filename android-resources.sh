#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that target/aars holds into
# target/classes, has Debian's aapt make R for the app and its libraries, packs the resources and
# assets into target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target gen=target/generated-sources/r fw=target/lstar
rm -rf $t/aar $gen $fw
mkdir -p $t/aar $gen $fw/res/values $t/classes $t/test-classes/com/android/tools
res=() assets=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads ids only as items.
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# androidx.core uses android:attr/lStar (API 31), which Debian's API 29 framework lacks.
echo '<manifest package="android"/>' > $fw/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $fw/res/values/attrs.xml
aapt package -f -x -M $fw/AndroidManifest.xml -S $fw/res -F $fw/lstar.apk 2>/dev/null
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -I $fw/lstar.apk \
  -J $gen -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=valmeMex.valmeMex\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

#!/bin/bash
# Run by Maven (antrun, generate-sources). Unpacks the AARs copied to target/aar: their classes go into
# target/classes, their res/ is linked with the app's by Debian's aapt against framework-res.apk, which writes
# the R classes and the resource table that Robolectric loads (test_config.properties).
# androidx.recyclerview and androidx.cardview keep the project's own R classes (ids pinned in res/values/public.xml).
set -e
t=target
own="androidx.recyclerview androidx.cardview"
pk="com.wellevex.common:com.wellevex.ad:com.wellevex.crosspromotion:com.wellevex.nosdk:com.wellevex.platform"
res=""
mkdir -p $t/classes
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d
  unzip -qo $a -d $d
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case " $own " in *" $p "*) ;; *) [ -d $d/res ] && pk="$pk:$p" ;; esac
  [ -d $d/res ] && res="$res -S $d/res"
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/MANIFEST.MF'
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
# src/test/assets: models and files that only the tests load through the AssetManager (Robolectric reads this
# table). Models stay uncompressed, as on a device, so they can be memory-mapped.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -A src/test/assets -0 tflite \
  --extra-packages $pk \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.wellevex.skipbo
P

#!/bin/bash
# Unpacks the support library AARs onto the class path and makes R and the resource package with
# Debian's aapt (apt-get install -y aapt android-framework-res).
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  out=$T/classes; case $n in androidx.test*) out=$T/test-classes;; esac
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out -x 'META-INF/*'
  if [ -d $d/res ]; then S="$S -S $d/res"; pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); P="$P:$pk"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mivorio.dev911388.app1043810
P

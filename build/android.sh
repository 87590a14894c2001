#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, builds the resources apk and
# the R classes with Debian's aapt, points Robolectric at them, and builds the engine stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/test-classes/com/android/tools $T/r $T/native
res=(-S src/main/res -S $CAP/res) pkgs=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -q -o $a -d $d
  # androidx.test's monitor is for the tests alone.
  out=$T/classes; [[ $a == */monitor-* ]] && out=$T/test-classes
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out
  if [ -d $d/res ]; then
    # aapt 10 knows neither the <id/> form nor API 31's android:lStar.
    [ -f $d/res/values/values.xml ] && sed -i -E 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g; /android:lStar/d' $d/res/values/values.xml
    res+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r --extra-packages $pkgs -F $T/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.fenrenor.wallet\n' \
  "$PWD/$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -O2 -Wall -o $T/native/libzkas_walletd_mobile.so stubs/zkas_walletd_mobile.c -lpthread

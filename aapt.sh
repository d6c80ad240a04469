#!/bin/bash
# Unpacks the support libraries' classes and compiles the app's resources with theirs into R and resources.ap_.
set -e
t=$PWD/target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for f in $t/aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; (cd $d && unzip -qo $f)
  case ${d##*/} in androidx.test*) out=$t/test-classes;; *) out=$t/classes;; esac
  [ -f $d/classes.jar ] && (cd $out && unzip -qo $d/classes.jar -x 'META-INF/*')
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && res+=(-S $d/res) && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --custom-package com.lanrizo.theorytest -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "com.lanrizo.hptlibrary ${pkgs[*]}" | tr " " :)" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $t/resources.ap_ $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets > $t/test-classes/com/android/tools/test_config.properties

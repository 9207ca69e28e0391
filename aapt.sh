#!/bin/sh
# Builds the Android side of the app: unpacks the support library's aars (classes into target/classes, test ones into target/test-classes)
# and compiles the resources with aapt: R.java for the app and each aar's package, and
# target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes target/generated-sources/r
res="-S src/main/res"; pkgs=""
for aar in target/aar/*.aar target/test-aar/*.aar; do
  dir=${aar%.aar}; classes=target/classes
  case $aar in target/test-aar/*) classes=target/test-classes ;; esac
  mkdir -p $dir && (cd $dir && jar xf ../$(basename $aar))
  [ -f $dir/classes.jar ] && (cd $classes && jar xf ../../$dir/classes.jar && rm -rf META-INF)
  if [ -n "$(ls $dir/res 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mkdir -p target/generated-sources/r/com/shiguang/browser
printf 'package com.shiguang.browser;\n\npublic final class BuildConfig {\n\tpublic static final boolean DEBUG = false;\n}\n' \
  > target/generated-sources/r/com/shiguang/browser/BuildConfig.java

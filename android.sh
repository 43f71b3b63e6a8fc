#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: unpacks the AARs (classes into target/classes),
# then Debian's aapt makes the R classes and the resource apk (app res first, Capacitor's, the AARs').
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/gen target/assets
res=(-S src/main/res -S $cap/res)
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  # aapt1 reads ids only as <item type="id">
  [ ! -d $d/res ] || { find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +; res+=(-S $d/res); }
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A target/assets -F target/app.ap_ -m -J target/gen --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate

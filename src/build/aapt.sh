#!/usr/bin/env bash
# Makes the R classes of com.alsanix.android, nz.co.meldavia.android and nz.co.meldavia.android.appcompat
# from src/main/res, the packaged resources Robolectric loads, and Robolectric's test_config.properties.
set -e
R=target/generated-sources/r
mkdir -p "$R" target/res src/main/assets target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --custom-package com.alsanix.android \
  --extra-packages nz.co.meldavia.android:nz.co.meldavia.android.appcompat \
  -J "$R" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res/resources.ap_
# aapt writes a Manifest.java beside each R when the manifest declares a permission: the project has its own.
find "$R" -name Manifest.java -delete
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.alsanix.android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/res/resources.ap_" "$PWD/src/main/assets" \
  > target/test-classes/com/android/tools/test_config.properties
(cd target/aar && unzip -o -q monitor.aar classes.jar && mv classes.jar monitor.jar)

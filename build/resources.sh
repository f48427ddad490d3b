#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, or
# target/test-classes for androidx.test) and makes R and the resource APK with Debian's aapt.
set -e
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=com.mellero.android.privacy
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case ${aar##*/} in androidx.test*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
    # aapt v1 takes no <id name=.../> and framework-res (API 29) has no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" --custom-package com.galdemex.kkid --extra-packages "$pkgs" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar: the same index as ColorStateListItem_lStar.
sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \3;/' \
  "$target/generated-sources/r/androidx/core/R.java"

#!/bin/bash
# Unpacks the AARs Maven resolved into target/classes and builds all resources with aapt.
set -e
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aars && mkdir -p target/aars target/classes target/generated-sources/r
res=() packages=()
for aar in ${1//:/ }; do
  [[ $aar == *.aar ]] || continue
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name=.../> element.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f --auto-add-overlay -m -J target/generated-sources/r -F target/resources.ap_ \
  -M src/main/AndroidManifest.xml -S src/main/res -S $capacitor/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

#!/bin/bash
# Build step (generate-sources): unpacks the AARs that copy-dependencies left in target/aar, puts their classes
# in target/classes, makes R and target/resources.ap_ with Debian's aapt from the app's and the AARs' resources,
# compiles R, and tells Robolectric where the resource package is.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/classes $t/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt of Android 10 rejects these in the AARs' resources: the <id name=""/> shorthand, format= on android:
# attrs in a declare-styleable, and android:lStar, which its framework-res lacks.
find $t/aar-x -path '*/res/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
echo "android_resource_apk=$PWD/$t/resources.ap_" >$t/test-classes/com/android/tools/test_config.properties

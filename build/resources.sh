#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, resources for aapt) and runs aapt,
# which makes R.java for the app and the library packages and packs the resources.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r
S=(-S src/main/res); P=()
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n; mkdir -p $d
  unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && P+=($p)
done
# A name defined twice in the app's values (which merges can leave behind) is an error.
dup=$(cat src/main/res/values/*.xml | grep -oE '<(string|color|dimen|style|string-array|integer-array|array|integer|bool|plurals) name="[^"]+"' \
  | sed -E 's/<(string|integer)-array /<array /' | sort | uniq -d)
if [ -n "$dup" ]; then echo "Resources defined twice: $dup" >&2; exit 1; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
# A class that the sources already hold (the in-tree Manifest, library R files) is not generated twice.
for f in $(cd $T/generated-sources/r && find . -name '*.java'); do [ -f src/main/java/$f ] && rm $T/generated-sources/r/$f; done
mkdir -p $T/test-classes/com/android/tools
# AARs that only the tests use (androidx.test for Robolectric): their classes go to the test class path.
for a in $T/test-aars/*.aar; do
  [ -f $T/aars/$(basename $a) ] && continue
  unzip -q -o -p $a classes.jar > $T/test.jar 2>/dev/null && unzip -q -o $T/test.jar -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done; rm -f $T/test.jar
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
P

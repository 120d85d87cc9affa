#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the build copied into target/aar,
# puts their classes into target/classes, compiles the app's resources with theirs through Debian's
# aapt, and tells Robolectric where the compiled resources and the manifest are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  # graphview's and support-compat's attributes clash with androidx.core's; graphview's calls use none
  [[ -d $d/res && $aar != *graphview* && $aar != *support-compat* ]] || continue
  # the forms that aapt v1 does not know, written the way it does
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g;
    s|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g; s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  find "$d/res" ! -path '*values*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  rm -rf "$d/res/navigation"
  res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then pkgs+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# the committed R.java is the app's R
rm $t/generated-sources/r/com/obvotia/bluebird/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvotia.bluebird
PROPS

#!/bin/bash
# Run by Maven (generate-sources): opens the androidx AARs that dependency:copy-dependencies put in
# target/aar, puts their classes on the class paths, and runs Debian's aapt over the app's and the
# libraries' resources, giving the libraries' R classes and the resource table Robolectric loads.
set -e
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for f in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=$T/aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [[ $f == */test/* ]] && continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res is API 29, which has no "microphone" service type: aapt gets the manifest
# without it (Robolectric reads src/main/AndroidManifest.xml itself).
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aar/x/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aar/x/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ -A src/main/assets
# The first commit's R.java stands; res/values/public.xml pins its ids.
rm $T/generated-sources/r/com/misalia/assistant/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.misalia.assistant
P

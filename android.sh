#!/usr/bin/env bash
# The steps Maven can't do (pom.xml runs this in generate-sources): unpack the AndroidX AARs and
# jars that the dependency plugin copied into target/lib-main and target/lib-test onto the class
# paths, then let aapt build the resource apk that Robolectric loads and the R classes of the
# libraries. The app's own R.java stays in src/main/java with its fixed ids (res/values/public.xml).
set -euo pipefail
t=target; res=(); pkgs=()
rm -rf "$t/aar" "$t/generated-sources/aapt"; mkdir -p "$t/aar" "$t/aapt" "$t/tmp" "$t/generated-sources/aapt"
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for f in "$t/lib-$scope"/*; do
    case $f in
      *.jar) unzip -qo "$f" -d "$out" ;;
      *.aar)
        x=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$x"
        for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
        if [ -d "$x/res" ]; then
          # aapt v1 can't read the short <id name=""/> form, nor android:lStar (API 31) that core
          # declares: a local attr of that name keeps the R.styleable field that core reads.
          find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
          res+=(-S "$x/res")
        fi
        if [ $scope = main ] && [ -s "$x/R.txt" ]; then
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
rm "$t/generated-sources/aapt/com/daltenia/scanner/R.java"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.daltenia.scanner\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/aapt/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

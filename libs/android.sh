#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs in target/aars (classes into target/aar-classes,
# resources beside them), links the app's manifest (with ComponentActivity for the tests), res and assets with Debian's aapt into target/resources.ap_
# and the R classes (target/gen), and writes Robolectric's test_config.properties.
set -euo pipefail
t=$(pwd)/target; main=$(cd ../src/main && pwd)
rm -rf "$t/aar" "$t/aar-classes" "$t/gen"; mkdir -p "$t/test" "$t/aar" "$t/aar-classes/com/android/tools" "$t/gen"
args=(); pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/aar-classes" -x META-INF/MANIFEST.MF; done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=…/> in values nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
    args+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Tests start androidx.activity.ComponentActivity (createComposeRule) too: it joins the manifest that they read
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="false"/></application>#' \
  "$main/AndroidManifest.xml" > "$t/test/AndroidManifest.xml"
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -M "$t/test/AndroidManifest.xml" -S "$main/res" "${args[@]}" "${assets[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -m -J "$t/gen"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dralalin.keyboard\n' \
  "$t/test/AndroidManifest.xml" "$t/resources.ap_" > "$t/aar-classes/com/android/tools/test_config.properties"

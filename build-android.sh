#!/usr/bin/env bash
# Unpacks android-deps.txt's jars and AARs into the class folders (Maven puts no AAR on a class path),
# builds the resources with Debian's aapt and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars $t/generated-sources/aapt
mkdir -p $t/aars $t/generated-sources/aapt $t/assets $t/classes $t/test-classes/com/android/tools
res=() packages=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/deps/$scope/*; do
    case "$f" in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$t/aars/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
        if [ -d "$d"/res ]; then
          # Debian's framework-res is API 29: drop what only newer platforms know.
          rm -rf "$d"/res/values-v3*
          find "$d"/res -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's#<attr name="android:lStar"/>##g' {} +
          res+=(-S "$d"/res)
        fi ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/aapt --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -F $t/resources.ap_
rm $t/generated-sources/aapt/com/example/koiflix/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.example.koiflix
PROPS

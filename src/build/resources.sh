#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. Maven puts no AAR on a
# class path, so this unpacks each one: its classes go to target/classes (the test-only ones to
# target/test-classes) and Debian's aapt compiles its res with the app's into target/resources.ap_,
# the resource package Robolectric loads, and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools
rm -rf $t/gen && mkdir $t/gen
res=() packages=()
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $dir in */monitor-*|*/espresso-idling-resource-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Debian's aapt (v1) reads these res only after three text changes.
  find "$dir/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R stays src/main/java/com/garmevan/accelerator/R.java, pinned by res/values/public.xml.
rm -r $t/gen/com/garmevan
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garmevan.accelerator
PROPERTIES

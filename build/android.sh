#!/usr/bin/env bash
# The Android half of the Maven build (run by exec-maven-plugin in generate-sources, after the AARs
# are copied into target/aar/): unpacks them, puts each one's classes on the class path
# (androidx.test:monitor's on the test class path), and runs Debian's aapt
# on src/main/res, src/main/assets and every AAR's res/ to make R for the app and each library
# package, and target/resources.ap_, the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes
unzip -p $t/test-aar/monitor.aar classes.jar > $t/monitor.jar && unzip -qo $t/monitor.jar -d $t/test-classes
res=() packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" $t/aar-res/$name
    # the three spots of AAR resources that aapt 1 refuses
    find $t/aar-res/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find $t/aar-res/$name -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S $t/aar-res/$name)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

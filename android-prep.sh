#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = basedir; $1 = the build directory).
# Unpacks the AARs onto the class paths, compiles the resources with aapt, enables the
# kotlin-android-extensions plugin and writes Robolectric's test_config.properties.
set -euo pipefail
T=${1:-target}; FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/aar-test-classes"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/aar-test-classes" "$T/test-classes/com/android/tools"
RES_ARGS=(-S src/main/res); PKGS=()
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/aar-test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    if [ "$scope" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ]; then continue; fi
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" || [ $? -eq 1 ]; fi  # 1: a warning (an empty jar)
    done
    if [ "$scope" = main ]; then
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt1 rejects <attr format="float" name="android:alpha"/> in a declare-styleable
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
          -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
        RES_ARGS+=(-S "$d/res")
      fi
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
    fi
  done
done
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# re-enable kotlin-android-extensions: the unshaded jar with our registrar instead of the original one
S=$T/tools/shim; rm -rf "$S"; mkdir -p "$S/META-INF/services"
javac -nowarn -d "$S" -cp "$(ls $T/tools/kotlin-compiler-*.jar):$T/tools/kotlin-android-extensions-unshaded.jar" \
  build-tools/AndroidExtensionsRegistrar.java
echo buildtools.AndroidExtensionsRegistrar > "$S/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
cp "$T/tools/kotlin-android-extensions-unshaded.jar" "$T/tools/kotlin-android-extensions-enabled.jar"
jar uf "$T/tools/kotlin-android-extensions-enabled.jar" -C "$S" .
ABS=$(cd "$T" && pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$ABS/resources.ap_
android_custom_package=$APP_PKG
PROPS

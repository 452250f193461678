#!/usr/bin/env bash
# Does what Gradle's Android plug-in does for this app, with Debian's aapt: unpacks the AARs that
# Maven copied to target/aars (their classes into the class path), compiles src/main/res with the
# libraries' and Capacitor's res and the assets into target/app.ap_, writes the libraries' R classes,
# points Robolectric at the manifest and the resource package, and makes the backend stand-in's TLS key.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")" && pwd)
CAP=$B/node_modules/@capacitor/android/capacitor/src/main
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$GEN" "$T/assets"
mkdir -p "$T/aar" "$GEN" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S "$B/src/main/res" -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$T/classes
  case $d in */monitor-*) out=$T/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # aapt 1 does not take <id name="x"/>; it takes the older <item type="id" name="x"/>.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

cp -r "$B/src/main/assets/." "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$T/app.ap_" --extra-packages "$pkgs"
# The project's own R (com.syvovio.app) and com.alipay.sdk.R are the given ones in src/main/java.
rm -f "$GEN/com/syvovio/app/R.java" "$GEN/com/alipay/sdk/R.java" "$GEN/com/torlavia/hzhl/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.syvovio.app
PROPS

S=$T/stub
if [ ! -f "$S/truststore.jks" ]; then
  mkdir -p "$S"
  san=$(awk '/^127/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$B/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=$san" \
    -keystore "$S/server.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$S/server.jks" -storepass changeit -file "$S/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$S/stub.cer" -keystore "$S/truststore.jks" -storepass changeit
fi

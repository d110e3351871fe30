#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR dependency on the class
# paths, makes R and the resource apk with Debian's aapt, writes the config Robolectric reads, builds
# the stand-in native library (stubs/native) and the stand-in web services' TLS key and trust store.
set -euo pipefail
target=$1; java_home=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
x=$target/aar-x
rm -rf "$x"; mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$x/$name
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/versions/*' 'module-info.class'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name="x"/> nor android:lStar (API 31) in library values.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e 's#android:lStar#lStar#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --custom-package se.cyvadex.bbk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=se.cyvadex.bbk
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$root/stubs/native/native-lib.c" -o "$target/native/libnative-lib.so"

tls=$target/stub-tls
if [ ! -f "$tls/truststore.p12" ] || [ "$root/stubs/web/hosts" -nt "$tls/truststore.p12" ]; then
  rm -rf "$tls"; mkdir -p "$tls"
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) if ($i!="localhost") print "dns:"$i}' "$root/stubs/web/hosts" | sort -u | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-web \
    -ext "SAN=$san" -keystore "$tls/keystore.p12" -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$tls/keystore.p12" -storepass changeit -file "$tls/stub.crt"
  keytool -importcert -alias stub -file "$tls/stub.crt" -keystore "$tls/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
fi

#!/usr/bin/env bash
# The Android build steps that Gradle's plugin would run, for Maven on a machine with no Android SDK:
# links the resources with
# Debian's aapt into R for every package and the resource apk that Robolectric reads, writes
# BuildConfig and Robolectric's test_config.properties, and makes the TLS key of the stub backend.
# (The AARs themselves are unpacked by the android-libs module.)
# Usage: prepare-android.sh <module dir> <src dir>
set -euo pipefail
APP=$(cd "$1" && pwd); SRC=$(cd "$2" && pwd); T=$APP/target
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$GEN" "$T/test-classes/com/android/tools" "$T/assets"

pkgs=(in.belriren.d in.belriren.android.utils in.peerreview.belriren.google)
res=(-S "$SRC/main/res")
# The AARs were unpacked by the android-libs module, built before this one.
for d in "$APP"/../build-support/android-libs/target/aar-res/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay -M "$SRC/main/AndroidManifest.xml" "${res[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

VERSION_CODE=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$SRC/main/AndroidManifest.xml")
VERSION_NAME=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$SRC/main/AndroidManifest.xml")
mkdir -p "$GEN/in/peerreview/fmradio"
cat > "$GEN/in/peerreview/fmradio/BuildConfig.java" <<JAVA
package in.peerreview.fmradio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.peerreview.fmradio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radiohunt";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=in.peerreview.fmradio
PROPS

# The stub backend answers the app's https URL under this key; the test JVM trusts its certificate.
if [ ! -f "$T/stub-tls.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:api.example,dns:localhost -keystore "$T/stub-tls.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$T/stub-tls.p12" -storepass changeit -file "$T/stub-tls.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$T/stub-tls.cer" -keystore "$T/stub-trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

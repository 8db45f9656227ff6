#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the AARs' classes on the class path, links the app's and
# the libraries' resources with Debian's aapt2, tells Robolectric where they are, and makes what
# the stand-in server in stubs/ serves: its TLS certificate and a newer release APK of the app.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/release
overlays=() packages=()
for aar in $T/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar) dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ "$scope" != test ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
      aapt2 compile --dir "$dir/res" -o $T/flat/"$name".zip
      overlays+=(-R $T/flat/"$name".zip)
    fi
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
link() {
  aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${overlays[@]}" -R $T/flat/app.zip "$@"
}
link -o $T/resources.ap_ --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/de/velrerix/chroniva/R.java; public.xml pins its ids.
rm $T/generated-sources/r/de/velrerix/chroniva/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.velrerix.chroniva
EOF

# The release that the stand-in server offers: this app's manifest and resources as build 14.
link -o $T/release/chroniva-1.0.13.apk --version-code 14 --version-name 1.0.13 --replace-version
cat > $T/release/release.properties <<EOF
file=chroniva-1.0.13.apk
version_code=14
version_name=1.0.13
release_notes=Stabilere Widget-Buchungen und schnellere Anmeldung.
EOF
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=server.chroniva.example -ext SAN=dns:server.chroniva.example -storetype PKCS12 \
  -keystore $T/stub-tls.p12 -storepass chroniva -keypass chroniva 2>/dev/null

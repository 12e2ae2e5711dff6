#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the AARs that Maven copied to target/aar
# (classes into target/classes, androidx.test's into target/test-classes), links the app's
# and the libraries' res/ with Debian's aapt 1 into R.java and the resource apk that Robolectric
# reads, and makes the self-signed localhost certificate of the replacement server in stubs/.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar} name=$(basename "${aar%.aar}")
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  out=$T/classes
  [[ $name == monitor-* || $name == espresso-* ]] && out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  [[ $out == *test-classes ]] || [ ! -d "$d/res" ] && continue
  # aapt 1 rejects some of what newer AARs hold: fix a copy of their res/.
  find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr\s[^>]*name="android:[^"]*"[^>]*>)/my $a=$1; $a =~ s#\s*format="[^"]*"##; $a/ge;
    s/\s*<attr\s[^>]*name="android:lStar"[^>]*\/>//g;
    s{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{my ($o,$b,$c)=($1,$2,$3); my %s;
      $b =~ s/(\s*<attr\s[^>]*?name="([^"]*)"(?:[^>]*\/>|[^>]*>.*?<\/attr>))/$s{$2}++ ? "" : $1/gse; "$o$b$c"}gse;
  ' {} +
  find "$d/res" -path '*/*.xml' -exec perl -pi -e 's/\@id\//\@+id\//g; s/\s*android:lStar="[^"]*"//g' {} +
  res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.cardview keeps the R.java of the first commit.
  [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads ColorStateListItem_android_lStar, which aapt 1 no longer writes.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*)public static final int ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1public static final int ColorStateListItem_android_lStar=$2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.dortevo.xclsoftphone
EOF

C=$T/stub-cert
if [ ! -f "$C/truststore.p12" ]; then
  mkdir -p "$C"
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$C/localhost.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias localhost -keystore "$C/localhost.p12" -storepass changeit -file "$C/localhost.cer"
  keytool -importcert -noprompt -alias localhost -file "$C/localhost.cer" -keystore "$C/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi

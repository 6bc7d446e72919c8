#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir) with the build directory as
# its argument (default target), after maven-dependency-plugin copied every AAR to <build>/aars:
#  1. unpack each AAR to target/aar/<name>/ and extract its classes.jar (+ libs/*.jar) into target/classes,
#     which puts the AAR classes on the compile and test class path;
#  2. patch the unpacked library res/ for aapt 1 (API 29), see below;
#  3. aapt: R.java for the app and for every library package whose R some AAR class reads,
#     plus target/resources.ap_ (the resource apk that Robolectric loads).
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  echo "missing tools: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes
RES=(); LIBPKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    LIBPKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# aapt 1 from Debian (Android 10) rejects some things newer AARs contain; rewrite the unpacked copies:
#  - android:lStar (API 31; core >= 1.6, declare-styleable ColorStateListItem) -> local attr android_lStar,
#    so R.styleable.ColorStateListItem_android_lStar, which core's classes read, still exists
#  - <id name="x"/> (lifecycle, savedstate) -> <item type="id" name="x"/>
#  - format="..." on an android: attr inside declare-styleable (constraintlayout) -> dropped
#  - layouts that use @id/x before the @+id/x further down (material) -> @+id/x
#  - <dimen>30%</dimen> (material 1.6) -> <item type="dimen">30%</item>
#  - res/*-v31.. dirs (material 1.6: @android:color/system_* of API 31) -> removed
sed -i -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
  -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g' \
  $T/aar/*/res/values*/*.xml
sed -i 's|"@id/|"@+id/|g' $T/aar/*/res/layout*/*.xml
rm -rf $T/aar/*/res/*-v3[0-9]

# library packages whose R class is referenced from AAR bytecode (".../R$styleable" etc.)
REFS=$(find $T/aar -name classes.jar -exec unzip -p {} \; | grep -aoE '[A-Za-z0-9_/]+/R\$' | sort -u || true)
PKGS=$(for p in "${LIBPKGS[@]}"; do if grep -qxF "${p//.//}/R\$" <<<"$REFS"; then echo "$p"; fi; done | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${RES[@]}" --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_
echo "aapt: R.java for com.dalrivo.smarthelmet:$PKGS"

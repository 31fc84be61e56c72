#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs in $AARS, puts their classes on the
# class path (target/classes), and has Debian's aapt make R for the app and each AAR's package and
# the resource apk (target/app.apk) that Robolectric reads.
set -euo pipefail
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
S=()
P=
for a in $AARS; do
  d=target/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# aapt 1 reads neither <id name=.../> nor API 30's android:lStar
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I "$FRAMEWORK" -J target/r -F target/app.apk --extra-packages "$P"
javac -nowarn -d target/classes $(find target/r -name R.java)

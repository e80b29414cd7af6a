#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:build-classpath
# wrote <build dir>/aars.txt: every AAR Maven resolved, in class-path order.
# 1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so that the Kotlin
#    compiler and Surefire see them; 2. links app res + all AAR res with aapt into
#    target/resources.ap_ (for Robolectric) and R.java for the app and every AAR package;
# 3. compiles the R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${1:-${JAVA_HOME:-/usr}}
T=${2:-target}
rm -rf $T/aar $T/r $T/res && mkdir -p $T/aar $T/r $T/classes
cp -r src/main/res $T/res   # a copy, for the fixes below
res=(-S $T/res)   # the first -S wins: app first, then AARs in class-path order
pkgs=()
IFS=: read -ra aars < $T/aars.txt || true   # one line, no newline
for aar in "${aars[@]}"; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ ! -e "$d/R.txt" ] || [ -s "$d/R.txt" ]; then   # an empty R.txt: its code uses no R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 reads neither <id name=".."/> nor a format on an android: attribute nor an
# @id/ used before its @+id/ in the same file (aapt2 accepts all three)
find $T/res $T/aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/res $T/aar -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$extra" \
  -A src/main/assets -J $T/r -F $T/resources.ap_
"$JAVA_HOME/bin/javac" -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name '*.java')

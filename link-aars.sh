#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven copied into target/aar/<folder>
# into target/<folder>, links their resources and src/main/res with aapt into target/resources.ap_ (which
# Robolectric loads) and writes the library packages' R into target/gen. The app's R is the committed R.java.
set -eu
cd "$(dirname "$0")"
rm -rf target/gen target/aar/x && mkdir -p target/gen target/aar/x
res=() packages=()
for aar in target/aar/*/*.aar; do
  folder=$(basename "$(dirname "$aar")") x=target/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "target/$folder"
  done
  if [ -d "$x/res" ]; then
    # aapt1 knows no <id name="x"/> shorthand
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
rm -r target/gen/dk target/aar

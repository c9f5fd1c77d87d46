#!/bin/bash
# Called by pom.xml with the AARs that Maven resolves: unpacks each into its own folder, puts its
# classes into target/classes and runs Debian's aapt over the app's resources and theirs, giving
# R.java for every package and the resource package that Robolectric loads.
set -e
rm -rf target/aar
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=
i=0
for aar in "$@"; do
  dir=$PWD/target/aar/$((i++))
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "$jar")
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages=$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/resources.ap_

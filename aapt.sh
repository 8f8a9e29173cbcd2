#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR into a folder of its own, puts its
# classes on the class path and makes R with Debian's aapt from the app's and the AARs' resources.
# Usage: aapt.sh AARS_DIR GENERATED_DIR
set -e
aars=$1
generated=$2

unpack() {
  for aar in "$1"/*.aar; do
    # The test folder holds the main AARs again: only the test-only ones are unpacked there.
    if [ ! -e "$aar" ] || { [ "$1" != "$aars/main" ] && [ -e "$aars/main/${aar##*/}" ]; }; then
      continue
    fi
    dir="${aar%.aar}"
    if [ "$2/.${dir##*/}" -nt "$aar" ]; then
      continue
    fi
    rm -rf "$dir"
    mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then
        unzip -qo "$jar" -d "$2" -x 'META-INF/*'
      fi
    done
    touch "$2/.${dir##*/}"
  done
}

unpack "$aars/main" target/classes
unpack "$aars/test" target/test-classes

args=()
packages=()
for dir in "$aars"/main/*/; do
  if [ -d "$dir/res" ]; then
    args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# R is made again only when the app's resources or manifest changed.
if [ -e target/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer target/resources.ap_)" ]; then
  exit 0
fi
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$generated" -F target/resources.ap_

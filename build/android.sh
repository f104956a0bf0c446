#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied (target/aar/<main|test>) onto the class paths
# (target/classes, target/test-classes) and makes the R classes and the resource package
# (target/aapt/resources.ap_, read by Robolectric) with Debian's aapt.
set -euo pipefail
mode=$1
cd "$(dirname "$0")/.."
done_marker=target/aar/$mode.done
[ -f "$done_marker" ] && exit 0
classes=target/classes; [ "$mode" = test ] && classes=target/test-classes
mkdir -p "$classes" target/aar/unpacked
res_args=(); packages=()
for aar in target/aar/"$mode"/*.aar; do
  name=$(basename "$aar" .aar)
  [ "$mode" = test ] && [ -f "target/aar/main/$name.aar" ] && continue
  dir=target/aar/unpacked/$name
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt 1 reads neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
if [ "$mode" = main ]; then
  [ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
  rm -rf target/generated/r; mkdir -p target/generated/r target/aapt
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
    -J target/generated/r --extra-packages "$extra" -F target/aapt/resources.ap_
  javac -nowarn -d "$classes" $(find target/generated/r -name '*.java')
elif [ ${#packages[@]} -gt 0 ]; then
  echo "test-only AARs with resources: ${packages[*]}" >&2
fi
touch "$done_marker"

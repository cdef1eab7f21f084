#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that Maven copied into target/aars,
# puts their classes on the class path and links the resources with Debian's aapt.
set -euo pipefail
target=$1; frameworkres=$2; jetifiercp=${3:-}
work=$target/aar-unpacked
rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resargs=(); packages=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 dir=$work/$(basename "$1" .aar)
  [[ -d $dir ]] && return 1
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  # An AAR built on the old support library is rewritten to AndroidX first.
  if [[ -f $dir/classes.jar ]] && unzip -p "$dir/classes.jar" | grep -a "android/support/" > /dev/null; then
    java -cp "$jetifiercp" "$(dirname "$0")/Jetify.java" "$aar" "$work/$(basename "$aar")"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$work/$(basename "$aar")" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] || continue
    unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || unzip -qo "$jar" -d "$out"
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/$(basename "$aar" .aar)
  [[ -d $dir/res ]] && resargs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && packages+=("$pkg")
done
for aar in "$target"/aars/test/*.aar; do
  unpack "$aar" "$target/test-classes" || true
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${resargs[@]}" \
  -I "$frameworkres" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

#!/bin/bash
# Links src/main/res with the AARs' resources through Debian's aapt, makes the R classes and puts
# the AARs' classes into target/classes (Maven puts no AAR on a class path).
set -e
cd "$(dirname "$0")"
out=target/aar-x
rm -rf "$out" target/generated-sources/r && mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  d="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$pkg" in android.support.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res"); pkgs+=("$pkg")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)

#!/usr/bin/env bash
# Puts the AndroidX AARs (target/aars, copied by the pom) on the class paths and links the app's and
# the libraries' resources with Debian's aapt, the resource ids pinned to the committed R.java.
set -euo pipefail
T=target
X=$T/aar-unpacked
rm -rf $X $T/generated-sources/aapt $T/aapt
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/aapt $T/aapt/res/values
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d $out
    done
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither the short id form nor API 31's android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done

# One <public/> per R.java field whose resource exists, so aapt gives it the id that R.java holds.
app=src/main/res
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  type=
  while read -r line; do
    if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then type=${BASH_REMATCH[1]}
    elif [[ $line =~ int\ ([A-Za-z0-9_]+)=(0x[0-9a-f]+) ]]; then
      name=${BASH_REMATCH[1]} id=${BASH_REMATCH[2]}
      [ "$type" = style ] && name=${name//_/.}
      if ls $app/$type*/"$name".* >/dev/null 2>&1 ||
         grep -qs "<$type name=\"$name\"\|<string-array name=\"$name\"\|<item type=\"$type\" name=\"$name\"" $app/values/*.xml; then
        echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
      fi
    fi
  done < src/main/java/de/pellato/looper/R.java
  echo '</resources>'
} > $T/aapt/res/values/public.xml

cp src/main/AndroidManifest.xml $T/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S $T/aapt/res -S $app "${res[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_
rm -f $T/generated-sources/aapt/de/pellato/looper/R.java

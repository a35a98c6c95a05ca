#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that it copied to target/aar, makes R with
# Debian's aapt (target/app.ap_ for Robolectric) and compiles it into target/classes.
set -euo pipefail
t=target x=target/aar/x
rm -rf $x $t/r && mkdir -p $x/ids/values $t/r $t/classes $t/test-classes
res=() pkgs=()
for a in $t/aar/main/*.aar; do
  d=$x/$(basename $a .aar)
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  # aapt 10 rejects <id name=".."/> and a format on a re-declared android: attr.
  sed -i -E 's/<id name="([^"]+)"\/>/<item type="id" name="\1"\/>/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' $d/res/values/values.xml
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# Ids that the AARs' layouts use before declaring them.
{ echo '<resources>'; cat $x/*/R.txt | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u; echo '</resources>'; } > $x/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S $x/ids -J $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
for a in $t/aar/test/*.aar; do
  [ -e $t/aar/main/${a##*/} ] && continue
  unzip -qo $a classes.jar -d $x/test && unzip -qo $x/test/classes.jar -d $t/test-classes
done

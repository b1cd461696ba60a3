#!/bin/sh
# Runs from pom.xml (exec-maven-plugin, generate-sources), after maven-dependency-plugin copied every AAR to target/aar/.
# 1) unpack each AAR; its classes.jar + libs/*.jar are unzipped into target/classes (=> on compile and test class paths)
# 2) make library res/ digestible by aapt1 + API 29 framework-res, then aapt -> target/resources.ap_ + R.java for app and libs
# 3) write Robolectric's com/android/tools/test_config.properties
set -e
T=target A=target/aar G=target/generated-sources/r
rm -rf $G $A/*/ && mkdir -p $G $T/classes $T/test-classes/com/android/tools
res= pkgs=
for f in $A/*.aar; do
  d=${f%.aar}; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  rm -rf "$d"/res/*-v3[0-9]*        # API 30+ folders use android:lStar, @android:color/system_* ... unknown to API 29
  if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
    res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
  fi
done
# aapt1 cannot read some AAPT2-era constructs; rewrite them in the unpacked copies
find $A -path "*/res/*" -name "*.xml" -print0 | xargs -0 perl -pi -e '
  BEGIN { for (glob "'$A'/*/res/values/values.xml") { open my $h, "<", $_; local $/; my $s = <$h>;
            $m{$1} = $2 while $s =~ m{<macro name="([^"]+)">([^<]*)</macro>}g }
          for (1..3) { s{\@macro/([\w.]+)}{$m{$1}}g for values %m } }
  s{<macro name="[^"]+">[^<]*</macro>}{}g;                            # no <macro> in aapt1 ...
  s{\@macro/([\w.]+)}{$m{$1}}g;                                       # ... so inline the values
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;           # no <id/> shorthand
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;   # no format= on android: attrs
  s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;  # fraction dimens
  s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;     # API 31 attr; keeps field *_android_lStar
  s{"\@id/}{"\@+id/}g if $ARGV =~ m{/layout[^/]*/};                   # forward @id/ refs in layouts
'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $G --extra-packages "${pkgs#:}" -F $T/resources.ap_ \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" )
rm -f $G/bypass/whitelist/R.java   # src/main/java keeps the app's own R
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
EOF

# Unpacks each AAR, puts its classes.jar into target/classes, and compiles the app's and the AARs'
# res/ with Debian's aapt into R.java (app and library packages) and target/app.ap_.
set -e
cd target
S= P=
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 1 lacks the <id name=".."/> shorthand that AARs use
find dependency -path '*/res/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages ${P#:} -F app.ap_

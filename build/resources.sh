#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the aars onto the classpath and
# makes R and the resource table with aapt, then writes Robolectric's test_config.properties.
set -e
t=target; out=$t/generated-sources/aapt
mkdir -p $t/classes $t/aar-x $out $t/test-classes/com/android/tools
pk=com.qianhuaz.app; res=
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  if [ -f $d/classes.jar ]; then unzip -q -o $d/classes.jar -x 'META-INF/*' -d $t/classes; fi
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then pk="$pk:$p"; fi
done
# aars that only the tests use (Robolectric's androidx.test): their classes go to the test classpath
for a in $t/aar-test/*.aar; do
  if [ ! -f $t/aar/$(basename $a) ]; then unzip -p $a classes.jar > $t/test.jar && unzip -q -o $t/test.jar -x 'META-INF/*' -d $t/test-classes; fi
done
rm -f $t/test.jar
# assets: the app's own (src/main/assets) and the EPUB WebView reader's zepto.js and fx.js from the npm package zepto
mkdir -p $t/assets
if [ ! -f $t/npm/package/dist/zepto.js ]; then
  mkdir -p $t/npm && (cd $t/npm && npm pack zepto@1.2.0 --silent > /dev/null && tar xzf zepto-1.2.0.tgz)
fi
cp $t/npm/package/dist/zepto.js $t/npm/package/src/fx.js $t/assets/
cp -r src/main/assets/. $t/assets/
# the EPUB WebView reader's page scripts as util/FontResources.getFontDir(false) unpacks them (asset epubBook.zip):
# zepto.js, fx.js and epubStyle.js, each named by the md5 of its name, which EpubDocument serves from that folder
rm -rf $t/epubBook && mkdir -p $t/epubBook
for f in zepto.js fx.js epubStyle.js; do cp $t/assets/$f $t/epubBook/$(printf %s $f | md5sum | cut -c1-32); done
rm -f $t/assets/epubBook.zip && (cd $t/epubBook && jar cfM ../assets/epubBook.zip *)
# basefont.zip: the PDF engine's base font folder (util/FontResources.getFontDir(true) wants its 18 files);
# the PDF stand-in (com.stspdf) reads none of them, so they are copies of the machine's DejaVu Sans named 0 to 17
rm -rf $t/basefont $t/assets/basefont.zip && mkdir -p $t/basefont
for f in $(seq 0 17); do cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $t/basefont/$f; done
(cd $t/basefont && jar cfM ../assets/basefont.zip *)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A $t/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $out --extra-packages $pk -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.qianhuaz.axvNOY2\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" "$PWD/$t/assets" > $t/test-classes/com/android/tools/test_config.properties

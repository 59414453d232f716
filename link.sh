# Build step (pom.xml): AAR classes to target/classes, resources linked by aapt, sources gathered in target/src.
set -e
d=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
mvn -q $d:copy-dependencies $d:copy -DincludeTypes=aar -Dartifact=org.robolectric:android-all:14-robolectric-10818077
cd target; cap=$(realpath ../node_modules/@capacitor/android/capacitor/src/main)
rm -rf aar r src; mkdir -p aar r src classes test-classes/com/android/tools
res="-S $cap/res"; pkgs=com.getcapacitor.android
for f in dependency/*.aar; do
    d=aar/$(basename $f); unzip -qo $f -d $d; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] || continue
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=" -S $d/res"; pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -I dependency/android-all-14-*.jar -F app.apk -m -J r --extra-packages $pkgs
rm -r r/com/zalravio; cp -r ../src/main/java/. ../stubs/. $cap/java/. r/. src
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.zalravio.app\n' \
    $PWD/app.apk $PWD/../src/main/AndroidManifest.xml $cap/assets > test-classes/com/android/tools/test_config.properties

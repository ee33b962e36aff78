#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Unpacks the AARs that
# maven-dependency-plugin copied into target/aar/{main,test}: their classes go to
# target/classes (target/test-classes for the tests' own), and Debian's aapt compiles
# src/main/res with every support library's res into R classes with constant ids
# (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for kind in main test; do
	classes=$PWD/target/classes
	[ "$kind" = test ] && classes=$PWD/target/test-classes
	mkdir -p "$classes"
	for aar in target/aar/$kind/*.aar; do
		[ -f "$aar" ] || continue
		dir=${aar%.aar}
		rm -rf "$dir" && mkdir -p "$dir"
		(cd "$dir" && jar xf "../$(basename "$aar")")
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && (cd "$classes" && jar xf "$OLDPWD/$jar")
		done
		if [ "$kind" = main ] && [ -d "$dir/res" ]; then
			res+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
	-J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalsavik.screencapture
PROPERTIES

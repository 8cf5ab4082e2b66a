#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, resources kept per AAR)
# and makes R with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"
pkgs=()
for aar in "$T"/aar/*.aar; do
	d="${aar%.aar}"
	if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
		rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
		for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
		touch "$d"
	fi
	if [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
res=()
for a in appcompat-v7 recyclerview-v7 support-compat coordinatorlayout; do
	res+=(-S "$T/aar/com.android.support.$a/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
	-M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"

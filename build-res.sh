#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their jars on the
# class path (target/classes) and makes R with Debian's aapt from src/main/res and the AARs' res.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=() PKGS=()
for a in $T/aar/*.aar; do
    d=${a%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd $T/classes && jar xf "../../$j" && rm -rf META-INF)
        done
    fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    case "$d" in *androidx*) ;; *) [ -d "$d/res" ] && RES+=(-S "$d/res") ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
# src/main/java holds the Manifest class that aapt makes from the C2D_MESSAGE permission.
rm -f $T/generated-sources/r/it/soluzione1/tplmobile/Manifest.java

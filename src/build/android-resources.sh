#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aars and makes R with
# Debian's aapt: classes into target/classes (test AARs into target/test-classes), R.java into
# target/generated-sources/r, the resource package into target/resources.ap_, and the properties
# file through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=$1 framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

explode() { # explode AAR_DIR: unzip each AAR into a folder of its own
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    done
}
unjar() { # unjar AAR_FOLDER OUT
    for jar in "$1"classes.jar "$1"libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
}
classes() { # classes AAR_DIR OUT: androidx first, so that the support copies of shared classes win
    for dir in "$1"/androidx.*/; do unjar "$dir" "$2"; done
    for dir in "$1"/*/; do
        case $(basename "$dir") in androidx.*) ;; *) unjar "$dir" "$2" ;; esac
    done
}

explode "$target/aars/main"
explode "$target/aars/test"
classes "$target/aars/main" "$target/classes"
classes "$target/aars/test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aars/main/*/; do
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    case $(basename "$dir") in androidx.*) continue ;; esac
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelvatra.sdk
PROPS

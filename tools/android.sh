#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources: unpacks the AARs (Maven puts
# none on a class path), makes R with Debian's aapt from src/main/res and the AARs' resources,
# packs the resource apk that Robolectric reads, and builds the native core's stand-in.
# Usage: tools/android.sh <target dir> <framework-res.apk> <java home>
set -euo pipefail
T=$1; FW=$2; JH=$3
PKG=com.dormevex.johngbalite

# AARs: classes into target/classes (test AARs into target/test-aar-classes), resources aside
unpack() { # <aar> <classes dir>
  local d=$T/aar/$(basename "$1" .aar)
  [ -f "$d/.done" ] && return
  rm -rf "$d"; mkdir -p "$d" "$2"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then # aapt2-only syntax that aapt 1 refuses
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr (format="[^"]*" )?name="(android:[^"]*)"( format="[^"]*")?/<attr name="$2"/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  touch "$d/.done"
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do unpack "$a" "$T/test-aar-classes"; done

# R for the app (one resource tree read as three packages) and the packaged resources
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$T/aapt"
RES=(-S src/main/res)
for d in "$T"/aar/*/res; do [ -d "$d" ] && RES+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" \
  --extra-packages com.dormevex.emu:com.dormevex.ads -J "$GEN" -F "$T/resources.ap_" \
  --output-text-symbols "$T/aapt"

# Each library's own R, with the final ids of the app's table
for d in "$T"/aar/*; do
  [ -s "$d/R.txt" ] || continue
  lib=$(perl -ne 'print $1 if /package="([^"]*)"/' "$d/AndroidManifest.xml")
  [ "$lib" = "$PKG" ] && continue
  out=$GEN/${lib//.//}/R.java; mkdir -p "$(dirname "$out")"
  perl -e '
    my ($pkg, $app, $lib) = @ARGV; my %v;
    open A, $app or die; while (<A>) { $v{"$2 $3"} = $4 if /^(\S+) (\S+) (\S+) (.*)$/ } close A;
    my %t; open L, $lib or die;
    while (<L>) { next unless /^(\S+) (\S+) (\S+)/; my ($j, $y, $n) = ($1, $2, $3); my $x = $v{"$y $n"};
      push @{$t{$y}}, "    public static final $j $n = $x;\n" if defined $x } close L;
    print "package $pkg;\n\npublic final class R {\n";
    for (sort keys %t) { print "  public static final class $_ {\n", @{$t{$_}}, "  }\n" } print "}\n";
  ' "$lib" "$T/aapt/R.txt" "$d/R.txt" > "$out"
done

# The native core's stand-in, loaded through java.library.path
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" stubs/native/*.c -o "$T/native/libemuengine.so" -lm

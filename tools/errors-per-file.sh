#!/bin/bash
# Compiles every first-commit source file of src/main/java, those out of the build too, with
# stubs/ and the generated R classes, against the build's class path, and prints the number of
# errors per file and in all (kotlinc over the .kt files first, then javac over the .java files).
# usage: bash tools/errors-per-file.sh        (from the project folder; full messages in
#        target/errors/kotlinc.log and target/errors/javac.log)
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=target/errors
rm -rf "$OUT"; mkdir -p "$OUT/kt" "$OUT/java"
mvn -B -q generate-sources dependency:build-classpath -Dmdep.includeScope=compile \
  -Dmdep.outputFile="$OUT/classpath.txt" >"$OUT/mvn.log" 2>&1 || { cat "$OUT/mvn.log"; exit 1; }
mvn -B -q -f tools/kotlinc.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$OUT/kotlinc.txt" \
  >>"$OUT/mvn.log" 2>&1 || { cat "$OUT/mvn.log"; exit 1; }
CP="$(cat "$OUT/classpath.txt"):target/classes"

kotlinc() { # log files...
  local log=$1; shift
  java -cp "$(cat "$OUT/kotlinc.txt")" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -cp "$CP" -d "$OUT/kt" -Xjava-source-roots=src/main/java,stubs \
    "$@" stubs target/generated-sources/r >"$log" 2>&1
}
find src/main/java -name '*.kt' | sort > "$OUT/kt-files"
# the table's kotlinc run takes every Kotlin file; when some fail, it writes no class, so a second
# run over those without errors gives javac the Kotlin classes that do compile
failing() { sed -n 's|^\(src/main/java/[^:]*\.kt\):[0-9]*:[0-9]*: error:.*|\1|p' "$1" | sort -u; }
cp "$OUT/kt-files" "$OUT/kt-clean"; log=$OUT/kotlinc.log
until kotlinc "$log" $(cat "$OUT/kt-clean"); do
  failing "$log" > "$OUT/kt-failing"
  [ -s "$OUT/kt-failing" ] || break
  grep -v -x -F -f "$OUT/kt-failing" "$OUT/kt-clean" > "$OUT/kt-next" || true
  mv "$OUT/kt-next" "$OUT/kt-clean"; log=$OUT/kotlinc-clean.log
  [ -s "$OUT/kt-clean" ] || break
done

{ find src/main/java stubs target/generated-sources/r -name '*.java'; } | sort > "$OUT/java-files"
javac -d "$OUT/java" -cp "$OUT/kt:$CP" -encoding UTF-8 -proc:none -nowarn -Xmaxerrs 1000000 \
  -Xmaxwarns 0 -XDshould-stop.ifError=FLOW @"$OUT/java-files" >"$OUT/javac.log" 2>&1

# kotlinc: "path:line:col: error: ..." (or "e: file:///path:line:col ..."); javac: "path:line: error: ..."
{ sed -n -e 's|^e: file://'"$PWD"'/\([^:]*\):.*|\1|p' -e 's|^\([^: ]*\.kt\):[0-9]*:[0-9]*: error:.*|\1|p' "$OUT/kotlinc.log"
  sed -n 's|^\([^: ]*\.java\):[0-9]*: error:.*|\1|p' "$OUT/javac.log"; } \
  | sed "s|^$PWD/||" | sort | uniq -c | sort -k2 | awk '{ printf "%6d  %s\n", $1, $2; n += $1; f++ }
      END { printf "%6d  errors in %d files\n", n, f }'

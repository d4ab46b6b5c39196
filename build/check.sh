#!/usr/bin/env bash
# Developer check without Maven (safe to run while others build): compiles the resources with aapt and then all
# main sources (src/main/java, stubs/charting/java, stubs/sdlv/java) into a private temp dir, printing the errors.
# Needs one `mvn initialize` run before (target/aars, target/classpath.txt).
# Usage: build/check.sh [--res] [GREP_PATTERN]   --res: resources only; GREP_PATTERN: show only error lines matching it
set -uo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd); TMP=$(mktemp -d /tmp/check.XXXXXX); trap 'rm -rf "$TMP"' EXIT
only=0; [ "${1:-}" = --res ] && { only=1; shift; }
pat=${1:-.}
bash "$ROOT/build/android.sh" "$ROOT/target" --res-only "$TMP" 2>&1 | grep -E 'error|ERROR' | grep -E "$pat"
[ $only = 1 ] && exit 0
find "$ROOT/src/main/java" "$ROOT/stubs/charting/java" "$ROOT/stubs/sdlv/java" "$TMP/generated-sources/r" -name '*.java' 2>/dev/null > "$TMP/files"
javac -nowarn -Xmaxerrs 2000 -encoding UTF-8 -d "$TMP/out" -cp "$(cat "$ROOT/target/classpath.txt"):$ROOT/target/aar-classes" @"$TMP/files" 2>&1 \
  | grep -E '\.java:[0-9]+: error' | grep -E "$pat"
exit 0

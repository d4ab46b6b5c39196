#!/usr/bin/env bash
# Developer run of some tests in a private build dir and a private network namespace (the stand-ins' ports are fixed,
# so parallel runs must not share a loopback). Usage: build/test.sh NAME TestClass[,OtherTest] [more mvn args]
set -euo pipefail
name=$1; shift; tests=$1; shift
cd "$(dirname "$0")/.."
exec unshare -n bash -c 'ip link set lo up && exec mvn -o -B -ntp -Dbuild.dir=/tmp/build-'"$name"' test -Dtest='"$tests"' "$@"' bash "$@"

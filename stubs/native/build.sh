#!/usr/bin/env bash
# Builds the native stand-ins (see nativevpn.c and box.c) for the machine it runs on:
#   stubs/native/build.sh [OUT_DIR]     (default: target/native)
# producing OUT_DIR/libnativevpn.so and OUT_DIR/libbox.so, which the start and the tests find
# through -Djava.library.path=OUT_DIR. Needs gcc and a JDK's include/ (JAVA_HOME, or the JDK of
# the java on PATH, or /usr/lib/jvm/default-java).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
out="${1:-$here/../../target/native}"
mkdir -p "$out"

jdk=""
for candidate in "${JAVA_HOME:-}" \
                 "$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java || echo /nonexistent)")")")" \
                 /usr/lib/jvm/default-java; do
  if [ -n "$candidate" ] && [ -f "$candidate/include/jni.h" ]; then jdk="$candidate"; break; fi
done
if [ -z "$jdk" ]; then
  echo "build.sh: no jni.h found (set JAVA_HOME to a JDK)" >&2
  exit 1
fi
os_inc="$jdk/include/linux"
[ -d "$os_inc" ] || os_inc="$(dirname "$(find "$jdk/include" -name jni_md.h | head -n1)")"

cc="${CC:-gcc}"
flags=(-std=c11 -D_GNU_SOURCE -O2 -Wall -Wextra -shared -fPIC -I"$jdk/include" -I"$os_inc")
"$cc" "${flags[@]}" -o "$out/libnativevpn.so" "$here/nativevpn.c" -lpthread
"$cc" "${flags[@]}" -o "$out/libbox.so" "$here/box.c"
echo "build.sh: $(uname -m) libraries in $out: libnativevpn.so libbox.so"

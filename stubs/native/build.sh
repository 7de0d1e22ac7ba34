#!/bin/sh
# Builds the native stand-ins into folder $1 with the JDK at $2 (see README):
# libkand.so and libSickBrickAlg_jni.so from the C sources here, empty vfp, neon, prot
# and pack libraries (engine parts that the Java side never calls), and a link to
# Debian's real libogg.
set -e
out=$1
here=$(dirname "$0")
jni="-I$2/include -I$2/include/linux"
mkdir -p "$out"
gcc -shared -fPIC $jni -o "$out/libkand.so" "$here/kand.c"
gcc -shared -fPIC $jni -o "$out/libSickBrickAlg_jni.so" "$here/alg.c"
for lib in vfp neon prot pack; do
	gcc -shared -fPIC -o "$out/lib$lib.so" -x c /dev/null
done
ln -sf "$(readlink -f "$(gcc -print-file-name=libogg.so)")" "$out/libogg.so"

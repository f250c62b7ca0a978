#!/usr/bin/env bash
# Builds the device stand-in into DIR (default target/stubs): libusb-0.1.so.4, the stand-in, and
# libusbJava64.so, a link to Debian's libusbJava.so, the name libusb-java asks for on amd64.
# Run the program or the tests with LD_LIBRARY_PATH=DIR and PULSAR_DEVICE_STATE=a state file.
set -e
cd "$(dirname "$0")/.."
dir="${1:-target/stubs}"
mkdir -p "$dir"
gcc -O2 -Wall -shared -fPIC -Wl,-soname,libusb-0.1.so.4 -o "$dir/libusb-0.1.so.4" stubs/pulsar_device.c -lm
ln -sf /usr/lib/libusbJava.so.0.8 "$dir/libusbJava64.so"

#!/usr/bin/env bash
# Builds the codec SDK stand-in (codec_sdk.c) into the shared library named by $1, over FFmpeg's
# Debian packages (stubs/services.sh installs them).
set -e
mkdir -p "$(dirname "$1")"
gcc -O2 -Wall -shared -fPIC -o "$1" "$(dirname "$0")/codec_sdk.c" \
  $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil) -lpthread

#!/bin/sh
# Stand-in for the radio's backend, which can't be had here: a plain static file server on
# 127.0.0.1:8787 (python3's http.server) for this folder: the stations list (backend.app.php),
# the lead article's page (article.html) and the stations' stream, tone.wav, a three-minute tone
# that sox makes first. Point the app at it with -Dcom.dorlerio.backend (see the README).
set -e
cd "$(dirname "$0")"
[ -f tone.wav ] || sox -n -r 22050 -c 1 -b 16 tone.wav synth 180 sine 440 vol 0.5
exec python3 -m http.server 8787 --bind 127.0.0.1

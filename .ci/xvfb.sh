#!/bin/bash
# Starts the virtual X server Xvfb on display :99 for the desktop tests (the login frame and main
# window of obc), and prints the line to export (DISPLAY). Installs it when missing and leaves a
# running display alone, so it can run again. Without a display those tests are skipped.
set -euo pipefail

display=99
run=/tmp/ci-xvfb

if [ ! -x /usr/bin/Xvfb ]; then
	apt-get update -qq >&2
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb >/dev/null
fi

# a socket or lock left by an Xvfb that no longer runs (a machine that kept /tmp) is cleared first
if ! pgrep -f "Xvfb :$display" >/dev/null; then
	rm -f "/tmp/.X11-unix/X$display" "/tmp/.X$display-lock"
	mkdir -p "$run"
	nohup /usr/bin/Xvfb ":$display" -screen 0 1280x1024x24 -nolisten tcp >"$run/xvfb.log" 2>&1 &
	echo $! >"$run/xvfb.pid"
	for i in $(seq 50); do [ -e "/tmp/.X11-unix/X$display" ] && break; sleep 0.1; done
fi
[ -e "/tmp/.X11-unix/X$display" ] && pgrep -f "Xvfb :$display" >/dev/null || { echo "xvfb.sh: no X server on :$display" >&2; exit 1; }
echo "export DISPLAY=:$display"

#!/bin/bash
# Starts the proxies of the HttpClient proxy tests on 127.0.0.1: tinyproxy (HTTP) on port 8888 and
# danted (SOCKS 4 and SOCKS 5, no authentication) on port 1080, each with its config beside this
# script; pid and log files go to /tmp/ci-proxies. Installs them when missing, and leaves alone a
# port that already listens, so it can run again.
set -euo pipefail
cd "$(dirname "$0")"

run=/tmp/ci-proxies
mkdir -p "$run"
chmod 1777 "$run"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

need=()
command -v tinyproxy >/dev/null || need+=(tinyproxy)
command -v danted >/dev/null || [ -x /usr/sbin/danted ] || need+=(dante-server)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

if ! listening 8888; then
	tinyproxy -c "$PWD/tinyproxy.conf"
fi
if ! listening 1080; then
	/usr/sbin/danted -D -f "$PWD/danted.conf" -p "$run/danted.pid"
fi

for port in 8888 1080; do
	for i in $(seq 50); do
		listening $port && break
		sleep 0.1
	done
	listening $port || { echo "proxies.sh: nothing listens on 127.0.0.1:$port" >&2; exit 1; }
done
echo "proxies.sh: tinyproxy on 127.0.0.1:8888, danted on 127.0.0.1:1080"

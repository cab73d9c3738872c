#!/bin/bash
# Starts Debian's OpenSSH server on 127.0.0.1:22 with password login for the SSH/SCP tests, and a
# local user for them; prints the lines to export (SSH_TEST_USER, SSH_TEST_PASSWORD). Installs the
# server when missing and leaves a listening port alone, so it can run again.
set -euo pipefail

user=sshtest
password=sshtest-pw
run=/tmp/ci-sshd

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ ! -x /usr/sbin/sshd ]; then
	apt-get update -qq >&2
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$password" | chpasswd

if ! listening 22; then
	mkdir -p "$run" /run/sshd
	[ -f "$run/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$run/host_key"
	cat > "$run/sshd_config" <<CONF
ListenAddress 127.0.0.1
Port 22
HostKey $run/host_key
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
PidFile $run/sshd.pid
Subsystem sftp internal-sftp
CONF
	/usr/sbin/sshd -f "$run/sshd_config"
	for i in $(seq 50); do listening 22 && break; sleep 0.1; done
fi
listening 22 || { echo "sshd.sh: nothing listens on 127.0.0.1:22" >&2; exit 1; }
echo "export SSH_TEST_USER=$user SSH_TEST_PASSWORD=$password"

#!/bin/sh
# Builds and runs all tests (as root) inside a private network namespace, under Xvfb for the UI:
# the clocks and the UI send SSDP multicast, which must not reach the machine's own network.
set -e
cd "$(dirname "$0")"
# Maven reaches no registry inside the namespace: fetch what the build and tests need first.
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
Xvfb :99 >/dev/null 2>&1 &
xvfb=$!
trap 'kill $xvfb' EXIT
unshare --net sh -c 'set -e
  sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1
  ip link set lo up; ip link add v0 type veth peer name v1
  ip link set v0 up; ip link set v1 up
  ip addr add 10.99.0.1/24 dev v0; ip route add 239.0.0.0/8 dev v0
  DISPLAY=:99 mvn -o -B test'

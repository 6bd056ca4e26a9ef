#!/usr/bin/env bash
# Stops the stand-in Kafka broker that start.sh started, by its saved pid.
cd "$(dirname "$0")"
[ -f target/broker.pid ] || exit 0
pid=$(cat target/broker.pid)
kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 1; done
rm -f target/broker.pid

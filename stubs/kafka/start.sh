#!/usr/bin/env bash
# Starts the stand-in Kafka broker (the real one, from Maven) on localhost:9092 in the background;
# formats its log.dirs on the first start only. stop.sh stops it.
set -e
cd "$(dirname "$0")"
logdir=$(sed -n 's/^log.dirs=//p' server.properties)
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
if [ ! -f "$logdir/meta.properties" ]; then
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)" -c server.properties > target/format.log 2>&1
fi
nohup java -cp "$cp" kafka.Kafka server.properties > target/broker.log 2>&1 &
echo $! > target/broker.pid
for i in $(seq 60); do
    if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "Kafka broker on localhost:9092"; exit 0; fi
    sleep 1
done
echo "Kafka broker did not start, see stubs/kafka/target/broker.log" >&2
exit 1

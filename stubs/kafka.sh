#!/usr/bin/env bash
# Stand-in for Kafka: Apache Kafka's own broker (org.apache.kafka:kafka_2.13 from Maven Central, in pom.xml
# with scope test), one node in KRaft mode on 127.0.0.1:9092 (its controller on 9093), data in
# /tmp/standin/kafka. "start" formats the data directory once and starts the broker in the background
# (log /tmp/standin/kafka.log); "stop" stops it. BUILD_DIR: Maven's build directory (default target).
set -e
cd "$(dirname "$0")/.."
run=/tmp/standin
mkdir -p $run
if [ "${1:-start}" = stop ]; then
  [ -f $run/kafka.pid ] && kill "$(cat $run/kafka.pid)" 2>/dev/null || true
  rm -f $run/kafka.pid
  exit 0
fi
if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
  echo "kafka: 127.0.0.1:9092 already listening"
  exit 0
fi
if [ ! -s $run/cp-test.txt ] || [ pom.xml -nt $run/cp-test.txt ]; then
  mvn -q -B -Dbuild.dir="${BUILD_DIR:-$PWD/target}" dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=$run/cp-test.txt
fi
cp=$(cat $run/cp-test.txt)
cat > $run/kafka.properties <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
controller.listener.names=CONTROLLER
log.dirs=$run/kafka
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
cat > $run/kafka-logback.xml <<XML
<configuration>
  <appender name="out" class="ch.qos.logback.core.ConsoleAppender">
    <encoder><pattern>%d %-5level [%logger{20}] %msg%n</pattern></encoder>
  </appender>
  <root level="WARN"><appender-ref ref="out"/></root>
</configuration>
XML
java=(java -cp "$cp" -Dlogback.configurationFile=$run/kafka-logback.xml)
if [ ! -f $run/kafka/meta.properties ]; then
  "${java[@]}" kafka.tools.StorageTool format -t "$("${java[@]}" kafka.tools.StorageTool random-uuid)" \
    -c $run/kafka.properties > /dev/null
fi
nohup "${java[@]}" kafka.Kafka $run/kafka.properties > $run/kafka.log 2>&1 &
echo $! > $run/kafka.pid
for _ in $(seq 1 60); do
  (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null && { echo "kafka: listening on 127.0.0.1:9092"; exit 0; }
  sleep 1
done
echo "kafka: did not start, see $run/kafka.log" >&2
exit 1

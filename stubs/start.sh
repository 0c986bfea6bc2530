#!/usr/bin/env bash
# Starts the program with every host it needs on this machine: MariaDB and redis-server (services.sh),
# the MongoDB stand-in on 27017, the Kafka broker on 9092 (kafka.sh), the HTTP stand-in on 8090, and
# then the program on 8080 in the foreground. Logs and process ids go to /tmp/standin. Stop the program
# with Ctrl-C and the rest with stubs/stop.sh. BUILD_DIR: Maven's build directory (default target).
set -e
cd "$(dirname "$0")/.."
run=/tmp/standin
build=${BUILD_DIR:-$PWD/target}
mkdir -p $run

listening() {
  (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null
}

# start_bg NAME PORT COMMAND...: runs COMMAND in the background unless PORT is taken, waits for PORT
start_bg() {
  local name=$1 port=$2
  shift 2
  if listening "$port"; then
    echo "$name: 127.0.0.1:$port already listening"
    return
  fi
  nohup "$@" > $run/$name.log 2>&1 &
  echo $! > $run/$name.pid
  for _ in $(seq 1 90); do
    listening "$port" && { echo "$name: listening on 127.0.0.1:$port"; return; }
    sleep 1
  done
  echo "$name: did not start, see $run/$name.log" >&2
  exit 1
}

bash stubs/services.sh start
mvn -q -B -Dbuild.dir="$build" compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=$run/cp-test.txt
cp="$build/classes:$(cat $run/cp-test.txt)"
start_bg mongo 27017 java -cp "$cp" standin.MongoStandIn 27017
BUILD_DIR="$build" bash stubs/kafka.sh start
start_bg standin 8090 java -cp "$cp" standin.StandInApplication
# handler trees for the data file's channels and a sample video file, once the program has made its tables
[ -s $run/sample.mp4 ] || ffmpeg -y -loglevel error -f lavfi -i testsrc=size=320x240:rate=10 -t 30 \
  -pix_fmt yuv420p $run/sample.mp4
nohup java -cp "$cp" standin.TreeSeed jdbc:mariadb://127.0.0.1:3306/ai_base ai ai http://127.0.0.1:8090 \
  $run/sample.mp4 > $run/seed.log 2>&1 &
echo $$ > $run/program.pid
exec mvn -B -Dbuild.dir="$build" -Dmaven.test.skip=true spring-boot:run

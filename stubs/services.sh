#!/usr/bin/env bash
# Starts the services the service and its tests use, all on 127.0.0.1:
# MariaDB 3306, Redis 6379 + Sentinel 26379, Kafka 9092 (KRaft), SMTP 2525, web platform stand-in 8099.
# Idempotent: a service whose port already answers is left alone. Run as root: bash stubs/services.sh
set -euo pipefail
cd "$(dirname "$0")/.."
D=/tmp/zw809-services
mkdir -p "$D"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
  for _ in $(seq 60); do up "$2" && return 0; sleep 1; done
  echo "$1 did not come up on 127.0.0.1:$2 (see its log in $D)" >&2
  exit 1
}

# Packages, installed only when missing.
need=()
command -v mariadbd >/dev/null || need+=(mariadb-server)
command -v redis-server >/dev/null || need+=(redis-server)
command -v java >/dev/null || need+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || need+=(maven)
PY=python3
python3 -W ignore -c 'import smtpd' 2>/dev/null || { PY=/usr/bin/python3; [ -x $PY ] || need+=(python3); }
if [ ${#need[@]} -gt 0 ]; then
  P=/usr/sbin/policy-rc.d  # keep apt from starting the packages' own (password-less) services
  [ -e $P ] || { printf '#!/bin/sh\nexit 101\n' >$P; chmod +x $P; trap 'rm -f $P' EXIT; }
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >"$D/apt.log"
fi

# MariaDB, its data in $D/mysql.
if ! up 3306; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d "$D/mysql/mysql" ] || mariadb-install-db --user=mysql --datadir="$D/mysql" --skip-test-db >"$D/mariadb-install.log" 2>&1
  nohup mariadbd --user=mysql --datadir="$D/mysql" --socket=/run/mysqld/mysqld.sock \
    --bind-address=127.0.0.1 --port=3306 </dev/null >"$D/mariadb.log" 2>&1 &
fi

# Redis master and a Sentinel watching it (sentinel rewrites its config, so it lives in $D).
up 6379 || redis-server --bind 127.0.0.1 --port 6379 --requirepass zw809redis --masterauth zw809redis \
  --dir "$D" --logfile "$D/redis.log" --daemonize yes
if ! up 26379; then
  cat >"$D/sentinel.conf" <<EOF
bind 127.0.0.1
port 26379
daemonize yes
logfile $D/sentinel.log
dir $D
sentinel monitor mymaster 127.0.0.1 6379 1
sentinel auth-pass mymaster zw809redis
EOF
  redis-server "$D/sentinel.conf" --sentinel
fi

# Mail server that prints every mail, and the web platform stand-in.
up 2525 || nohup $PY -u -W ignore -m smtpd -n -c DebuggingServer 127.0.0.1:2525 </dev/null >"$D/smtp.log" 2>&1 &
up 8099 || nohup java stubs/WebPlatform.java 8099 </dev/null >"$D/web.log" 2>&1 &

# Kafka 3.9.1 in KRaft mode, from Maven Central jars.
K=$D/kafka
if ! up 9092; then
  mkdir -p "$K"
  mvn -B -q -f stubs/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$D/kafka.classpath" \
    >"$D/mvn.log" 2>&1 || { cat "$D/mvn.log"; exit 1; }
  CP=$(cat "$D/kafka.classpath")
  cat >"$K/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$K/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
group.initial.rebalance.delay.ms=0
num.partitions=1
EOF
  cat >"$K/log4j.properties" <<EOF
log4j.rootLogger=INFO, out
log4j.appender.out=org.apache.log4j.ConsoleAppender
log4j.appender.out.layout=org.apache.log4j.PatternLayout
log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n
EOF
  [ -f "$K/data/meta.properties" ] || java -cp "$CP" kafka.tools.StorageTool format \
    -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null)" -c "$K/server.properties" >"$D/kafka-format.log" 2>&1
  nohup java -Xmx512m -Dlog4j.configuration="file:$K/log4j.properties" -cp "$CP" kafka.Kafka "$K/server.properties" \
    </dev/null >"$D/kafka.log" 2>&1 &
fi

wait_port MariaDB 3306
mysql -uroot <<'EOF'
CREATE DATABASE IF NOT EXISTS zw809;
CREATE USER IF NOT EXISTS 'zw809'@'localhost' IDENTIFIED BY 'zw809';
CREATE USER IF NOT EXISTS 'zw809'@'127.0.0.1' IDENTIFIED BY 'zw809';
GRANT ALL PRIVILEGES ON zw809.* TO 'zw809'@'localhost', 'zw809'@'127.0.0.1';
EOF
mysql -uroot zw809 <src/main/resources/schema.sql
wait_port Redis 6379
wait_port Sentinel 26379
wait_port SMTP 2525
wait_port WebPlatform 8099
wait_port Kafka 9092

echo "all services up; logs in $D:"
echo "  MariaDB  $D/mariadb.log      Redis $D/redis.log   Sentinel $D/sentinel.log"
echo "  Kafka    $D/kafka.log        (classpath in $D/kafka.classpath)"
echo "  SMTP     $D/smtp.log         Web platform $D/web.log"
